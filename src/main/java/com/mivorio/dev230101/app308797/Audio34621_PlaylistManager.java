/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by action intents, and reports each outcome through local broadcasts. Every step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static query
 * methods can report progress without a bound service instance. A loaded or expanded playlist is
 * kept in a static field shared with callers through getCurrentPlaylist, and an expand request
 * works on that field, so a load must succeed first. A cancel request skips the queue in
 * onStartCommand and flags the running loader or expander. Saving writes the current or
 * just-expanded playlist back to a named file.
 */
package com.mivorio.dev230101.app308797;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev230101.app308797.Playlist.PlaylistExpander;
import com.mivorio.dev230101.app308797.Playlist.PlaylistExpander.ExpanderState;
import com.mivorio.dev230101.app308797.Playlist.PlaylistFile;
import com.mivorio.dev230101.app308797.Playlist.PlaylistFile.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio34621_PlaylistManager extends IntentService
{
	/**
	 * Returned unchanged by getPackagePrefix.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev230101.app308797.Audio34621.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app308797.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev230101.app308797.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev230101.app308797.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app308797.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev230101.app308797.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev230101.app308797.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev230101.app308797.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev230101.app308797.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev230101.app308797.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a load intent carries no max-age extra at all.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L; // 24 hours

	/**
	 * Static, so it outlives any one service instance within the process and is what an expand or
	 * save request operates on.
	 */
	private static Playlist currentPlaylist;
	/**
	 * True while the service runs, from onCreate to onDestroy, in this process.
	 */
	private static volatile boolean started;
	/**
	 * Mirrors the value last written to SharedPreferences by setStatus, and broadcastError reads
	 * it to fill the status extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Kept as fields rather than locals so that onStartCommand and onDestroy, which run on the
	 * main thread, can reach the job running on the worker thread and mark it cancelled.
	 */
	private volatile PlaylistFile fileLoader;
	private volatile PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives it stays set for the life of this service
	 * instance and later requests on it report as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, so the broadcast helpers must not run before the service is created.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio34621_PlaylistManager()
	{
		// The name passed to IntentService names its worker thread; the initial UNKNOWN status is
		// held in memory only and is not written to preferences here.
		super( "Audio34621_PlaylistManager" );
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Intent createLoadIntent( Context context, final String playlistFileName )
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio34621_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, playlistFileName );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L ); // Zero disables the age check
		return intent;
	}

	/**
	 * Returns the playlist only when the file was read, not cancelled and young enough; in every
	 * other case it returns null and leaves the reason in status, which onHandleIntent then
	 * broadcasts.
	 */
	private Playlist loadPlaylist( final String playlistFileName, final long maximumAgeMilliseconds )
	{
		fileLoader = new PlaylistFile();
		if ( fileLoader == null)
		{
			return null;
		}
		try
		{
			final long startTimeMilliseconds = System.currentTimeMillis();
			fileLoader.load( this, playlistFileName );
			if ( fileLoader.isCancelled() == false )
			{
				if ( fileLoader.state != FileState.FAILED )
				{
					// Age is measured from when loading began, so time spent reading does not
					// count against the limit.
					final long ageMilliseconds = startTimeMilliseconds - fileLoader.timestamp;

					// For example, with the 86400000 default and a file stamped 90000000 ms before
					// the start, the age exceeds the limit and the status becomes STALE; a
					// timestamp later than the start gives a negative age, which is only accepted
					// when there is no limit.
					if (( maximumAgeMilliseconds <= 0 ) // No age limit
							|| ( ageMilliseconds >= 0 && ageMilliseconds <= maximumAgeMilliseconds ) ) // Within age limit
					{
						final Playlist result = new Playlist( fileLoader, this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.playlistLoaded( result );
						return result;
					}
					// The file was read successfully but is discarded as too old.
					setStatus( PlaylistStatus.STALE );
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
		}
		catch (FileNotFoundException e )
		{
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch (IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return null;
	}

	/**
	 * Both failure paths, a missing playlist or name and a write error, fall through to
	 * ERROR_SAVING and an error broadcast; only a completed save returns early with SAVED.
	 */
	private void savePlaylist( final Playlist playlistToSave, final String playlistFileName )
	{
		if (( playlistToSave != null ) && ( playlistFileName != null ) && ( "".equals( playlistFileName ) == false ))
		{
			setStatus( PlaylistStatus.SAVING );
			fileLoader = new PlaylistFile( playlistToSave);

			if ( fileLoader != null )
			{
                try
                {
                    fileLoader.save(this, playlistFileName );
                    setStatus( PlaylistStatus.SAVED );
                    broadcastPlaylistSaved( playlistFileName );
                    return;
                }
                catch( final IOException ioe )
                {
                    ioe.printStackTrace();
                }
			}
		}

		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( playlistFileName, null );
	}

	/**
	 * Reads the status another component may have written, falling back to UNKNOWN when nothing
	 * has been stored yet.
	 */
	static PlaylistStatus readStatus( final ContextWrapper contextWrapper )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if (( sharedPreferences != null ) && ( sharedPreferences.contains( KEY_STATUS )))
		{
			result = PlaylistStatus.valueOf( sharedPreferences.getString( KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		return result;
	}

	static boolean isLoading( final ContextWrapper contextWrapper )
	{
		final PlaylistStatus status = readStatus( contextWrapper );
		return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
	}

	/**
	 * Ignores its argument and reports the static flag kept by onCreate and onDestroy.
	 */
	static boolean isStarted( final ContextWrapper contextWrapper )
	{
		return started;
	}

	static boolean isExpanding( final ContextWrapper contextWrapper )
	{
		return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as saving as well as SAVING itself.
	 */
	static boolean isSaving( final ContextWrapper contextWrapper )
	{
		final PlaylistStatus status = readStatus( contextWrapper );
		return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	private void writeStatus( String key, PlaylistStatus status )
	{
		SharedPreferences sharedPreferences = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if ( sharedPreferences != null )
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if ( editor != null )
			{
				editor.putString( key, status.name() );
				// commit writes synchronously, so the new status is stored before setStatus
				// returns and the next step runs.
				editor.commit();
			}
		}
	}

	private void setStatus( final PlaylistStatus newStatus )
	{
		status = newStatus;
		writeStatus( KEY_STATUS, status );
	}

	private void broadcastPlaylistSaved( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Reads the status field for its extra, so callers must call setStatus with the failure reason
	 * before calling this.
	 */
	private void broadcastError( final String filename, final String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
		{
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null )
		{
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}

	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		started = true;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker thread, so cancelling here takes effect at once instead of waiting behind the
			// running request.
			if ( ACTION_CANCEL.equals( action ))
			{
				cancelled = true;
				if ( fileLoader != null )
				{
					fileLoader.state = FileState.CANCELLED;
				}

				if ( expander != null )
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass; onHandleIntent receives it later
		// and ignores it.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	public void onDestroy()
	{
		// A file that is being saved is left alone so the write is not marked cancelled part way
		// through.
		if (( status != PlaylistStatus.SAVING ) && ( fileLoader != null ))
		{
			if (( fileLoader.state == FileState.PENDING ) || ( fileLoader.state == FileState.RUNNING ))
			{
				// Cancel file load
				fileLoader.state = FileState.CANCELLED;
			}
		}

		if (( expander != null ) && (( expander.state == ExpanderState.PENDING ) || ( expander.state == ExpanderState.RUNNING )))
		{
			// Cancel playlist expansion
			expander.cancel();
		}

		// Cleared before the superclass tears down so isStarted stops reporting a running service.
		started = false;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ))
			{
				setStatus( PlaylistStatus.LOADING );

				final String playlistFileName = intent.getStringExtra( EXTRA_FILENAME );
				// An explicit 0 from createLoadIntent disables the age check, whereas an absent
				// extra falls back to the 24 hour default.
				final long maxAgeMilliseconds = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS );

				if (( playlistFileName != null ) && ( "".equals( playlistFileName ) == false ))
				{
					final Playlist playlist = loadPlaylist( playlistFileName, maxAgeMilliseconds );
					// Checked after loadPlaylist returns because a cancel can arrive while the
					// file is being read; a cancel wins even if a playlist was produced.
					if (( cancelled == true )
							|| (( fileLoader != null ) && ( fileLoader.isCancelled() == true ))
							|| (( expander != null ) && ( expander.isCancelled() == true )))
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( playlistFileName, null );
					}
					else if ( playlist != null )
					{
						Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Stored before the broadcast is sent so a receiver that calls
						// getCurrentPlaylist sees the new playlist.
						setCurrentPlaylist( playlist );
						broadcastIntent.putExtra( EXTRA_FILENAME, playlistFileName );
						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                        broadcastManager.sendBroadcast( broadcastIntent );
					}
					else
					{
						Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status can be STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, playlistFileName );
                        broadcastManager.sendBroadcast( broadcastIntent );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( playlistFileName, null );
				}
			}
			else if ( ACTION_EXPAND.equals( action ))
			{
				setStatus( PlaylistStatus.EXPANDING );

				// Expansion builds on whatever playlist the last successful load or expand left in
				// the static field; with none, it fails at once with no playlist id.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if ( currentPlaylist != null )
				{
					final String currentPlaylistId = currentPlaylist.id;
					// Each extra defaults to 0 when absent, and the four ids are read as string
					// arrays that addTracks consumes together.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String playlistFileName = intent.getStringExtra( EXTRA_FILENAME );

					// A null file name passes this test because it is not equal to "";
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveWhenDone = ( "".equals( playlistFileName ) == false )
							&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					Playlist expandedPlaylist = null;

					if ( cancelled == true )
					{
						// Reported below, as a cancel that comes while expanding is.
					}
					else if ( currentPlaylist != null )
					{
						final Resources resources = getResources();
						if ( resources != null )
						{
							expander = new PlaylistExpander( currentPlaylist.id, currentPlaylist.name );
							if ( expander != null )
							{
								final String[] fileNames = resources.getStringArray( filesResId  );
								final String[] trackTitles = resources.getStringArray( titlesResId );
								final String[] trackDescriptions = resources.getStringArray( descriptionsResId );
								final String[] trackTypes = resources.getStringArray( trackTypesResId );

								// Playlist-level details are copied from the current playlist so
								// the expanded one keeps them alongside the added tracks.
								expander.description = currentPlaylist.description;
								expander.imageName = currentPlaylist.imageName;
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;

								expandedPlaylist = expander
										.addTracks( fileNames, trackTitles, trackDescriptions, trackTypes )
										.build();

							}
						}
					}

					// Checked after building because a cancel can mark the expander while it runs,
					// in which case any built playlist is dropped.
					if (( cancelled == true ) || (( expander != null ) && ( expander.isCancelled() == true )))
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylistId );
					}
					else if ( expandedPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						if ( currentPlaylist != null )
						{
							// The audio service is told before the static field and the broadcast
							// are updated.
							AudioService.playlistExpanded( expandedPlaylist );
							if ( expandedPlaylist != null )
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								setCurrentPlaylist( expandedPlaylist );
								broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
								broadcastManager.sendBroadcast( broadcastIntent );
							}
						}
						// Saving happens only after the expanded-playlist broadcast, and
						// savePlaylist moves the status on from EXPANDED to SAVING and then SAVED
						// or ERROR_SAVING.
						if ( saveWhenDone == true )
						{
							savePlaylist( expandedPlaylist, playlistFileName );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, currentPlaylistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}

			}
			else if ( ACTION_SAVE.equals( action ))
			{
				// Saves the playlist currently held in the static field, so it reflects the latest
				// load or expand on this process.
				setStatus( PlaylistStatus.SAVING );
				final String playlistFileName = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( getCurrentPlaylist(), playlistFileName );
			}
			else if ( ACTION_CANCEL.equals( action ))
			{
				// Do nothing here; cancelling is handled in onStartCommand
			}
		}
	}
}

/*
 * Runs a soundboard screen: a RecyclerView of audio tracks backed by a Playlist, with playback
 * handed to a bound audio service and download state kept by a bound cache service. The playlist
 * is built straight from string-array resources or, when expandable, loaded, expanded and saved as
 * JSON by a playlist manager service that answers with local broadcasts. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them. The
 * connection callbacks fill audioService and audioCacheService, which most methods null-check
 * before use.
 */
package com.mivorio.dev230101.app308797;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's listener for row
 * taps and row context menus, so all user input for the list arrives in the methods below.
 */
public class Audio34621 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable passes
     * it this activity and the fixed key "material".
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Stays -1 until onCreate finds this class in the activity_000_classes array, and stays -1 if
     * it is not listed; share text passes it to ActivityTitles to get the fallback app name.
     */
    int activityIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache check started when the cache service connects; cancelled and cleared in
     * onStop so it does not outlive the binding.
     */
    private CacheSyncTask loadTask;
    /**
     * Set by audioConnection and cleared in onDestroy; null until the first bind completes, so
     * every caller checks it before sending intents to the service.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Remembers which sound type (one of the *_GROUP values) is waiting on a permission step, with
     * pendingItemId holding the row; -1 in both means nothing is pending, and every exit path of
     * the permission flows resets them to -1.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    /**
     * True while the track-info dialog is on screen; saved across recreation so onPrepareDialog
     * refills it and onCreate skips the one-day playlist max age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; listener callbacks compare their item to it by identity,
     * so results for a cancelled or replaced request are dropped.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * Read and written from task callbacks as well as the UI, hence volatile; hasChangedHtml
     * compares a new value against it to decide whether a live stream's status must be fetched
     * again.
     */
    volatile String lastStatusHtml;
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private Toast toast = null;
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, the first track is played as soon as both
     * the service and the list are ready; onCreate starts it false.
     */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs between onPause and onDestroy
     * during a configuration change, and cleared in the next onPause; while set, onDestroy and
     * onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it, and it is saved across recreation.
     */
    private boolean progressRunning;
    private boolean needRefreshAction;
    /**
     * Menu group ids for the context menu; the first three also serve as permission request codes,
     * so onRequestPermissionsResult maps a code straight back to a sound type.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_SELECTED_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int CLEAR_GROUP = 18;
    private static final int DELETE_GROUP = 19;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    private Playlist playlist;
    private int progressMarker = -536870913;
    private int indexMarker = -536870913;
    /**
     * serviceStarted is set as soon as a bind is requested and serviceBound only once it connects;
     * onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioCacheApi cacheTask;
    private boolean cacheBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Created while the activity is being built on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation seen in onCreate; onPause compares against it to tell a plain pause from
     * one caused by a rotation.
     */
    private int initialRotation = -1;
    /**
     * Row to start playing taken from the launching intent's "AutoPlayTrack" extra; -1 means none,
     * and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;

    /**
     * Builds the share line for an item as title plus an optional parenthesised list of artist,
     * album and year, with only the present parts joined by ", ". For title "Bell", no artist,
     * album "Sounds", year "2001" the result is "Bell (Sounds, 2001)"; with no extras it is just
     * "Bell". A null item or one with neither title nor uri gives an empty string, and the text is
     * then wrapped in the listening_to resource.
     */
    private String getNowPlayingText(AudioItem item) {
        String str = "";

        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // The parenthesis is opened only when at least one of the three parts is present,
                // so a title alone gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasYear) {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }
                str = itemTitle;
                // Remote items also carry their uri after a space, so the shared text points at
                // the stream or file.
                if (item.isRemote()) {
                    if (str.length() > 0) {
                        str += " ";
                    }

                    str += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    str = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Records the pending sound type and row, then needs WRITE_EXTERNAL_STORAGE before
     * setItemAsSound may run. If granted, it applies the sound at once and clears the pending
     * fields. If not, it either shows a rationale dialog first or requests directly, using
     * soundType as the request code; the grant arrives in onRequestPermissionsResult, which reads
     * pendingItemId. Callers reach this only after the write-settings check has passed.
     */
    private void setSoundWithPermission(final int soundType, final int trackIndex) {
        pendingGroupId = soundType;
        pendingItemId = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need permission
                showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingGroupId equals soundType here, so the request
                                        // code again identifies the sound type for
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio34621.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroupId);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Both Cancel and any other button abandon the request, so the
                                    // pending pair must be reset or a later result would act on a
                                    // stale row.
                                    default:
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else {
            // Values other than the three sound groups fall through with no action, but the
            // pending fields are still cleared.
            switch (soundType) {
                case RINGTONE_GROUP:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_GROUP:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_GROUP:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a max age in
     * milliseconds; the outcome comes back asynchronously as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which installs the list or falls back to
     * expanding.
     */
    private void loadPlaylist(long maxAgeMillis) {
        String filename = "Audio34621_playlist.json";

        Intent intent = new Intent("com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.action.LOAD", null, this, Audio34621_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app308797.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev230101.app308797.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
   }

    /**
     * Called from fetch-task listeners; clears the pending task and item first so any later
     * callback for the same fetch no longer matches and is ignored. The rest is posted to the
     * handler so the progress dialog is removed and the info dialog shown on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String s = "";
                    // The empty metadata sentinel is compared by identity; only real metadata adds
                    // the song title and the stream status block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String p = System.getProperty("line.separator");
                        // The song title is appended after two line separators, giving the item
                        // title, a blank line, then the song title.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + p + p + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream status block one line per value: online or offline
                        // from a nonzero serverStatus, current listeners against the limit, peak,
                        // maximum and bitrate.
                        s = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + p +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit) + p +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + p +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + p +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = s;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // scroll is reset so a new dialog starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file at the
     * service's mapped cache path exists; used by CacheSyncTask to check the cache map against
     * storage.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * True when the new value is non-null and differs from lastStatusHtml; a null value always
     * gives false.
     */
    private boolean hasChangedHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastStatusHtml);
    }

    /**
     * statusText is stored as well as shown so onSaveInstanceState can keep it; the view is looked
     * up lazily because callers such as playTrackAt and onStop clear the cached reference.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle, for the elapsed-time label; does nothing if the layout
     * has no such view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service without losing its place.
     * When the activity's old playlist already equals the service's (same object or all compared
     * fields equal), the new list goes in as it is. Otherwise the new list is handed over only if
     * it isSame as the service's list, after its current index is moved to the track the service
     * is playing. The service's resume state is copied onto the new list before setPlaylist. With
     * no service playlist at all the new list is set directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean same;
                if (current != servicePlaylist) {
                    // field-by-field comparison with the playlist held by the service
                    if (current != null) {
                        same = EqualsHelper.areEqual(servicePlaylist.orderType, current.orderType)
                                && EqualsHelper.areEqual(servicePlaylist.id, current.id)
                                && EqualsHelper.areEqual(servicePlaylist.name, current.name)
                                && EqualsHelper.areEqual(servicePlaylist.folder, current.folder)
                                && EqualsHelper.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                && EqualsHelper.areEqual(servicePlaylist.source, current.source)
                                && EqualsHelper.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                && EqualsHelper.areEqual(servicePlaylist.category, current.category)
                                && EqualsHelper.areEqual(servicePlaylist.items, current.items)
                                && EqualsHelper.areEqual(servicePlaylist.ownerClassName, current.ownerClassName);
                    }
                    else {
                        same = false;
                    }
                }
                else {
                    same = true;
                }
                // An unrelated new playlist leaves the service untouched, so playback of some
                // other list is not replaced.
                if (!same) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if it still points, in the new list, at the
                    // item the service is actually playing. Otherwise the current item is searched
                    // for in the new list, first by equals, then by a case-insensitive uri match, so
                    // a reloaded copy of the same track is still found.
                    if (index == -1 || !AudioItem.same(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // locate the service's current track in the new playlist, first by item, then by uri
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // Second pass for copies that are not equal as objects: the first uri
                            // matching case-insensitively wins.
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If neither scan finds the track, index stays -1, fails isValidIndex, and the
                    // new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.resumeState = audioService.getResumeState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Moves the playlist cursor to the row, then, only if the adapter has an item there and the
     * service is connected, gives the service this playlist and sends its play action with
     * TRACK_INDEX. The cursor moves even when nothing is sent. Binding happens here as well if the
     * screen is not yet bound, so the service stays tied to the activity after a direct play.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev230101.app308797.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: storage mounted read-write, playlist present, row valid, item not a live
     * stream, and for ringtones a phone radio; each failure shows its own toast. On success the
     * item, the playlist folder and the RingtoneManager type go to SetRingtoneService, whose
     * outcome is broadcast back to SetRingtoneReceiver.
     */
    private void setItemAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev230101.app308797.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev230101.app308797.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev230101.app308797.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException, so callers must pass only the three types used in setItemAsSound.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return typeName;
    }

    /**
     * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR broadcasts;
     * both recognised actions fall into empty branches, so they produce no change on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev230101.app308797.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev230101.app308797.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Lower-cases the constant and appends a suffix, giving "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Negative positions from the adapter are ignored; otherwise the tap plays that row.
     */
    @Override
    public void onItemSelected(int index) {
        if (index < 0) return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu, using the action as group id and the row position as item id,
     * which onContextItemSelected decodes. An invalid position gives an empty menu. The header
     * falls back to a generic title when the row has no item. Ringtone needs both its flag and
     * telephony; the others need only their flags.
     */
    @Override
    public void onItemCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_GROUP, position, 0, getString(R.string.audio_context_menu_ringtone));
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_GROUP, position, 0, getString(R.string.audio_context_menu_notification_sound));
            }
            if (alarmEnabled) {
                menu.add(ALARM_GROUP, position, 0, getString(R.string.audio_context_menu_alarm_sound));
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP, position, 0, getString(R.string.audio_context_menu_share));
            }
        }
    }

    /**
     * Title reported for analytics; also called after user actions, with the result not kept.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio34621_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Return path from the system write-settings screen. If writing is now allowed and a sound
     * request is pending, it resumes through setSoundWithPermission, which still has to clear the
     * storage-permission step. If not, the request is dropped. The superclass is called in every
     * case.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    setSoundWithPermission(pendingGroupId, pendingItemId);
                }
            }
            else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play gives the service this playlist and starts from the
     * playlist's current index, or 0 without a playlist. Pause and stop just send the service's
     * actions. Previous and next go through the service only when it is playing this same
     * playlist; otherwise they move the local cursor and redraw the list, with a toast when there
     * is no playlist at all.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev230101.app308797.extra.TRACK_INDEX", startTrackIndex);
                    intent.putExtra("com.mivorio.dev230101.app308797.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int msgId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    msgId = R.string.audio_shuffle_is_on;
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    msgId = R.string.audio_shuffle_is_off;
                }
                String msg = getString(msgId);
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                int msgId;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        msgId = R.string.repeating_current_song;
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        msgId = R.string.repeating_all_songs;
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        msgId = R.string.repeat_is_off;
                        break;
                    default:
                        return;
                }
                setRepeatMode(mode, getString(msgId));
            }
        }
    }

    /**
     * Decodes context actions: the item id is the row position and the group id the action. An id
     * of -1 goes to the superclass. Any group not listed also goes to the superclass, and every
     * listed group returns true even when its guard skips the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // The sound groups need two grants in sequence: system write-settings first (via
            // requestWriteSettings and onActivityResult), then storage permission (via
            // setSoundWithPermission).
            case RINGTONE_GROUP:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_GROUP, id);
                    }
                    else {
                        requestWriteSettings(RINGTONE_GROUP, id);
                    }
                }
                break;
            case NOTIFICATION_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_GROUP, id);
                    }
                    else {
                        requestWriteSettings(NOTIFICATION_GROUP, id);
                    }
                }
                break;
            case ALARM_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_GROUP, id);
                    }
                    else {
                        requestWriteSettings(ALARM_GROUP, id);
                    }
                }
                break;
            // Only cacheable, non-live items can be downloaded. The play intent is wrapped in a
            // PendingIntent and handed to the cache service, which can fire it once the file is
            // ready, starting this track in AudioService. Two request codes come from
            // RequestCodeGenerator so the load and play PendingIntents do not match each other.
            case DOWNLOAD_AND_PLAY_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev230101.app308797.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev230101.app308797.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev230101.app308797.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev230101.app308797.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev230101.app308797.extra.PLAYLIST_MANAGER_PREFIX", Audio34621_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev230101.app308797.extra.TITLE", title);
                        }
                        // A PendingIntent that reloads this screen's playlist file rides along,
                        // together with the playlist id and manager prefix.
                        Intent loadIntent = Audio34621_PlaylistManager.createLoadIntent(this, "Audio34621_playlist.json");
                        playIntent.putExtra("com.mivorio.dev230101.app308797.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // If the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD intent carrying the same autoplay PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev230101.app308797.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev230101.app308797.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev230101.app308797.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev230101.app308797.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with autoplay off; like download-and-play it skips live streams and
            // non-cacheable items.
            case DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev230101.app308797.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev230101.app308797.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev230101.app308797.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service because it reads the item's status from the
            // cache map.
            case CANCEL_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        AudioCacheService service = audioCacheService;
                        String uri = audioItem.uri;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus status = service.cacheMap.getStatus(uri);
                            // only a queued or running download can be cancelled
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent intent = new Intent("com.mivorio.dev230101.app308797.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.mivorio.dev230101.app308797.extra.FROM_URI", uri);
                                // The request carries the current time and the cache filename the
                                // service is using alongside the uri.
                                intent.putExtra("com.mivorio.dev230101.app308797.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.mivorio.dev230101.app308797.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                service.startService(intent);
                            }
                        }
                    }
                }
                break;
            // Deletes the cached copy directly through the bound service, or by a DELETE intent
            // when not bound.
            case DELETE_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev230101.app308797.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev230101.app308797.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Pause and stop apply only when the service plays this same playlist and the chosen
            // row is its current track; for any other row the action is silently ignored.
            case PAUSE_GROUP:
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())) {
                    if (playlist.isCurrent(id)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case STOP_GROUP:
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())) {
                    if (playlist.isCurrent(id)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track the service is reset and its cached size zeroed; for other
            // rows only the size is zeroed, and only when the cache service is bound. The list
            // redraws whenever something changed.
            case CLEAR_GROUP:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(id);
                    boolean change = isCurrent;
                    if (isCurrent) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        change = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
                        change = true;
                    }
                    if (change) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case PLAY_GROUP:
            case PLAY_SELECTED_GROUP:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Only stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Shares the row's text as plain text through ACTION_SEND; falls back to the app title
            // from ActivityTitles for an empty text, and shows a toast when the row or playlist is
            // missing.
            case SHARE_GROUP:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String postText = getNowPlayingText(audioItem);
                            if (postText.length() == 0) {
                                String appName = ActivityTitles.getTitle(this, activityIndex);
                                postText = getString(R.string.listening_to, appName);
                            }

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, postText);

                            startActivity(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * True only for a read-write mount; a read-only mount counts as unavailable here, unlike in
     * CacheSyncTask.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service. A bare
     * playlist carrying id, order, current shuffle and repeat modes and owner class is first
     * registered as the manager's current playlist, then an EXPAND request names the four resource
     * arrays and asks for a save afterwards. Refresh progress starts now and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        String filename = "Audio34621_playlist.json";
        Intent intent = new Intent("com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio34621_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio34621/playlist_0";
        expander.orderType = Playlist.OrderType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Playlist expandingPlaylist = expander.build();
        Audio34621_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

        intent.putExtra("com.mivorio.dev230101.app308797.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34621_track_files);
        intent.putExtra("com.mivorio.dev230101.app308797.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34621_track_titles);
        intent.putExtra("com.mivorio.dev230101.app308797.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34621_track_descriptions);
        intent.putExtra("com.mivorio.dev230101.app308797.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34621_track_types);
        intent.putExtra("com.mivorio.dev230101.app308797.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev230101.app308797.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshProgress();
    }

    /**
     * Sets up the list, finds this screen's index in the activity list, restores saved dialog and
     * menu state, and decides how the playlist is obtained. If the manager service is not running,
     * an expandable playlist is loaded asynchronously, otherwise one is built from resources and
     * shown at once. If the manager is already running, the list arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio34621_activity_title);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.recyclerView = recyclerView;

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        this.layoutManager = layoutManager;

        // Matches the full class name against the package name plus each entry; when
        // getPackageName equals this class's package, an entry of "Audio34621" matches.
        if (activityIndex == -1) {
            String[] activityList = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String basePackageName = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < activityList.length; i++) {
                if (className.equals(basePackageName + activityList[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Becomes true when a track-info fetch was under way; together with showingTrackInfo it
        // selects a max age of 0 instead of one day for the load below.
        boolean showingProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingProgress = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status line is shown again at once, before any service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;

        // The expandable path only starts the load and enables the refresh action; the playlist
        // and list arrive in PlaylistManagerReceiver.
        if (!Audio34621_PlaylistManager.isStarted(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = !showingTrackInfo && !showingProgress ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio34621/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
                String[] files = getResources().getStringArray(R.array.Audio34621_track_files);
                String[] titles = getResources().getStringArray(R.array.Audio34621_track_titles);
                String[] desc = getResources().getStringArray(R.array.Audio34621_track_descriptions);
                String[] types = getResources().getStringArray(R.array.Audio34621_track_types);
                expander.setTracks(files, titles, desc, types);
                expander.orderType = Playlist.OrderType.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                setupList();
            }
        }
        else {
            // With the manager already running, flags are refreshed only on a fresh start, because
            // a recreated activity restored them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio34621_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Legacy managed dialogs: created once per id and filled in onPrepareDialog each time they are
     * shown. The track-info view is kept in a field so the prepare step and onSaveInstanceState
     * can reach it. Closing it by OK or cancel clears showingTrackInfo. Cancelling the progress
     * dialog cancels the running fetch and removes the dialog, but only when a task is pending.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is pinned to the toolbar when visible and removed otherwise. The refresh item
     * is kept only when the playlist can be refreshed, and if progress was requested before this
     * menu existed, the progress is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                updateRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Stops playback when the activity really ends, not when it is recreated for a configuration
     * change. Any running info fetch is cancelled, and the service reference is dropped before the
     * superclass call.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat choices need a playlist and go through setRepeatMode without a toast. The shuffle
     * choices leave handled false, so they reach the superclass. Refresh saves the scroll position
     * first, because the list is rebuilt when expansion finishes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null)  {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)  {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)  {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the uri for remote items. Without a playing track it uses the playlist's
            // current item, and with nothing at all the app title.
            case R.id.share: {
                String postText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        postText = getString(R.string.listening_to, title);
                    }
                    AudioItem source = audioService.getCurrentItem();
                    if (source != null && source.isRemote()) {
                        if (postText.length() > 0) {
                            postText += " ";
                        }
                        postText += source.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    postText = getNowPlayingText(currentItem);
                }

                if (postText.length() == 0) {
                    String appName = ActivityTitles.getTitle(this, activityIndex);
                    postText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, postText);

                startActivity(intent);
                handled = true;
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
        }
        if (handled) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stops playback when the screen pauses while the display is in the same rotation as at
     * creation. Example: created at rotation 0 and paused at 0 sends stop, while paused at
     * rotation 1 (a rotation in progress) keeps playing. The scroll position is then saved, and
     * retainingInstance is reset so a later destroy is treated as final unless it is set again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    int pausedRotation = display.getRotation();
                    if (initialRotation == pausedRotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialogs just before they show. For track info each section's heading, divider and text
     * are shown when the value is non-empty and hidden otherwise, with only the title falling back
     * to track_has_no_title. For the progress dialog it starts the fetch matching the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        }
                        else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog is laid out; an
                            // immediate scrollTo would act on an unmeasured view.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams are fetched again only when hasChangedHtml reports a change, otherwise
            // the dialog is shown with empty metadata. Assets are read from a descriptor, and all
            // other items go to the stream-info task. Each listener ignores results whose item is
            // no longer pendingTrackItem.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (hasChangedHtml(pendingItem.uri)) {
                            pendingTrackItem = pendingItem;
                            StreamInfoListener listener = new StreamInfoListener() {
                                @Override
                                public void onTrackInfoReady(AudioItem trackItem, StreamStatus status, String html, TrackMetadata metadata) {
                                    if (trackItem == pendingTrackItem) {
                                        lastStatusHtml = html;
                                        showTrackInfo(pendingTrackItem, metadata);
                                    }
                                }

                                @Override
                                public void done() {
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(pendingItem.uri, pendingItem);
                        }
                        else {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = pendingItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void done() {
                            }

                            @Override
                            public void onTrackInfoReady(final AudioItem trackItem, final TrackMetadata metadata) {
                                if (trackItem == pendingTrackItem) {
                                    showTrackInfo(trackItem, metadata);
                                }
                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String file = pendingItem.uri;
                                // Asset paths are relative to the playlist folder: folder "sounds"
                                // and uri "a.mp3" open "sounds/a.mp3"; an empty folder leaves the
                                // uri as it is.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    file = playlist.folder + "/" + file;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(file);
                                task.execute(afd, pendingItem);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(pendingItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            pendingTask = task;
                            task.execute(pendingItem.uri, pendingItem);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the repeat submenu entry matching the current mode from getRepeatMode, so saved
     * preferences win over the playlist; OFF or an unknown mode leaves the off entry checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int defaultItem = R.id.repeat_mode_off;
                switch (repeat) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        defaultItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        defaultItem = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(defaultItem);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound group chosen in setSoundWithPermission; only the first result
     * is checked, and the row comes from pendingItemId. Other codes go to the superclass. The
     * pending pair is cleared afterwards in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }


    /**
     * On return to an expandable screen the manager's saved status decides the next step: EXPANDED
     * expands again, SAVED reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestarted();
            PlaylistStatus status = Audio34621_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs only when the activity is recreated for a configuration change, marking the coming
     * onDestroy as not final.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The dialog's live scroll offset is captured
     * only while it is showing, and a null pendingTrackItem is simply not stored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastStatusHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
           }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds the soundboard service unless a bind is already
     * requested or done, binds the cache service, and registers each local receiver once. onStop
     * reverses every step, so the two methods must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the reference arrives
            // later in audioConnection.
            Intent intent = new Intent("com.mivorio.dev230101.app308797.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev230101.app308797.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308797.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev230101.app308797.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev230101.app308797.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev230101.app308797.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev230101.app308797.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308797.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev230101.app308797.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * The playlist is saved unless the manager is still loading one. The sync task is cancelled
     * before the cache service it uses is unbound, services are unbound and receivers
     * unregistered, and cached view references are dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio34621_PlaylistManager.isLoading(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * True only when the service is connected and holds a playlist that isSame as this screen's;
     * broadcasts and prev/next use it to tell whether the service is working on this list.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    @Override
    protected void onToolbarSwatchReady(int color, int ignore) {
        // A color of -1 is ignored, keeping the previous toolbar color.
        if (color != -1) toolbarColor = color;
    }

    /**
     * Leaving the screen by the user's own choice, such as Home, stops any playback unless the
     * activity is being kept for recreation.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * Preferences win: loadRepeatMode returns null only without a preferences object, and defaults
     * to OFF otherwise. Failing that it falls back to the playlist's mode, then the service's,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Starts from null, so the lookup always runs: the playlist's mode first, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and playlist and stores its name under REPEAT_MODE with a
     * synchronous commit. One Toast instance is reused, so quick repeated taps replace the message
     * rather than stacking toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String changeMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev230101.app308797.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (changeMsg != null && changeMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(changeMsg);
                toast.show();
            }
        }
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
     * constant; a missing key yields OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev230101.app308797.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode mode;
        if (sharedPreferences != null) {
            String name = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        else {
            mode = null;
        }
        return mode;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only an explicit PHONE_TYPE_NONE
     * means no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the item exists; otherwise it records progressRunning
     * so onCreateOptionsMenu can start it once the item is created.
     */
    private void updateRefreshProgress() {
        boolean startAnim = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            startAnim = true;
        }
        progressRunning = startAnim;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, then restores
     * the saved scroll position. With a playlist and a connected service it handles pending
     * autoplay: a requested row plays if the service is stopped or paused on another list, and is
     * consumed either way. A pending play-first starts row 0 under the same condition. With
     * neither pending it returns early.
     */
    private void setupList() {
        if (recyclerView == null) {
             return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstPending) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }

            playFirstPending = false;
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so it is registered
     * there before the SAVE request starts.
     */
    private void savePlaylist() {
        String filename = "Audio34621_playlist.json";
        Intent intent = new Intent("com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.action.SAVE", null, this, Audio34621_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app308797.PlaylistManager.extra.FILENAME", filename);
        Audio34621_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the row saved under "listIndex" in this activity's private preferences, or to the
     * top when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int index = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION, as when no row is fully shown, is saved as
     * 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
                if (sharedPrefsEditor != null) {
                    sharedPrefsEditor.putInt("listIndex", firstVisiblePosition);
                    sharedPrefsEditor.commit();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs playlists delivered by the manager service. The service check is made before the
     * playlist field is replaced, so it compares against the old list, and the current repeat and
     * shuffle modes override those stored in the file.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio34621_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupList();
                    // A loaded list is saved again; the expanded branch skips this because
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio34621_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupList();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev230101.app308797.Audio34621.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev230101.app308797.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // PlaylistStatus.valueOf throws for an unknown status name; only
                    // ERROR_EXPANDING ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Service broadcasts are ignored unless the service is playing this screen's playlist. A state
     * change redraws the list, a position update moves the seek bar and time label when the seek
     * bar exists, and an error message replaces the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev230101.app308797.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev230101.app308797.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev230101.app308797.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeString);
                }
            }
            else if ("com.mivorio.dev230101.app308797.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev230101.app308797.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev230101.app308797.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Background check of cache entries against storage and playback. A cached flag whose file is
     * gone is cleared; a DOWNLOADED entry gets the flag if its file exists, else status NONE.
     * Queued downloads restart when online. With this playlist active, stale PLAYING or STREAMING
     * marks become STOPPED and the current track gets PLAYING, STREAMING or PAUSED. The caller
     * must set activity before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio34621 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts here, since the files only need to exist, not be
                // written.
                boolean hasStorage = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean isOnline = NetworkStatus.isOnline();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isActive) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // When this playlist is inactive, an empty item stands in for the current
                        // one; isActive is false then, so no row receives a playing status.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean currentItemMatches = false;
                        if (currentItem != null && item.uri != null && currentItem.uri != null) {
                            String itemBaseUri = AudioItem.baseUri(item.uri);
                            String currentBaseUri = AudioItem.baseUri(currentItem.uri);
                            // Rows are matched to the playing item by base uri, ignoring case.
                            currentItemMatches = itemBaseUri.equalsIgnoreCase(currentBaseUri);
                        }
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (!(hasStorage && activity.isCachedFile(cacheItem.filePath))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (hasStorage && activity.isCachedFile(cacheItem.filePath)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            if (isOnline && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                if (!isActive || !currentItemMatches) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // Past this point only the row of the service's current track remains; a
                        // stopped service leaves its status untouched.
                        if (!isActive || !currentItemMatches) {
                            continue;
                        }
                        CacheItem.CacheStatus status;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            }
                            else {
                                status = CacheItem.CacheStatus.PLAYING;
                            }
                        }
                        else if (activity.audioService.isPaused()) {
                            status = CacheItem.CacheStatus.PAUSED;
                        }
                        else {
                            continue;
                        }
                        activity.audioCacheService.setItemStatus(url, status);
                        modified = true;
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (!(hasStorage && activity.isCachedFile(cacheItem.filePath))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (hasStorage && activity.isCachedFile(cacheItem.filePath)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list redraws only when some entry changed and the task was not cancelled, so a task
         * cancelled in onStop never touches the list.
         */
        @Override
        protected final void onPostExecute(Object modified) {
            boolean changed = (Boolean) modified;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing by
     * back or outside touch reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending sound and explains the need. OK opens the system screen that lets this
     * package write settings, with the answer arriving in onActivityResult under
     * WRITE_SETTINGS_REQUEST. Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        pendingGroupId = soundType;
        pendingItemId = trackIndex;

            showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev230101.app308797"));
                                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingGroupId = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGroupId = -1;
                            pendingItemId = -1;
                        }
                    });
    }

    /**
     * On connect the activity and service agree on one playlist object. An empty service receives
     * this playlist. A service holding the same playlist has its object adopted here and by the
     * adapter, so index changes made by either side are seen by both. A pending autoplay row or
     * play-first request then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else {
                    boolean match = playlist.isSame(audioServicePlaylist);
                    if (match) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to the shared "audio_cache.dat". Any other open
     * cache is saved and closed first, and when none is open it is selected with the flag set to
     * true. This screen's own cache file is then merged into it and deleted by AudioCacheLoader,
     * unless it is not found or is already current. Finally a CacheSyncTask checks the entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // switch the service to the shared cache file, saving any other cache it had open
            AudioCacheService service = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (service.cacheMap != null) {
                if (!cacheFilename.equals(service.currentFile)) {
                    if (service.currentFile == null || service.currentFile.length() <= 0) {
                        service.selectCache(cacheFilename, true);
                    }
                    else {
                        service.saveCache(service.currentFile);
                        service.closeCache(service.currentFile);
                        service.selectCache(cacheFilename, false);
                    }
                }
            }
            else {
                service.selectCache(cacheFilename, false);
            }

            // merge this activity's own cache file into the shared one
            String activityCacheFilename = "Audio34621_cache.dat";
            if (!AudioCacheService.isNotFound(audioCacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(audioCacheService.currentFile)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev230101.app308797.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.mivorio.dev230101.app308797.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            loadTask = new CacheSyncTask();
            loadTask.activity = Audio34621.this;
            loadTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Each run flips the elapsed-time label between visible and invisible, giving a blink while
     * the runnable is rescheduled.
     */
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and time label, showing "0:00" when the
     * position is -1. It re-posts itself one second later only while the service is still playing,
     * so the loop ends by itself once playback stops or the seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeString = TimeFormatter.format(seekPosition);
                        setCurrentTime(timeString);
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    boolean stillPlaying = audioService.isPlaying();
                    if (stillPlaying) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
}

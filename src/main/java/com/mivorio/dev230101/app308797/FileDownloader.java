/*
 * Runs file download requests one at a time on the IntentService worker thread and reports each
 * step as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED). Every broadcast
 * carries the request's extras plus its URI. Cancel requests are first seen by onStartCommand on
 * the main thread. If one names the running download, or names no URI, it raises the cancelled
 * flags on this service and its progress listener and stops the service. Otherwise it is stored in
 * queuedCancels, where onHandleIntent checks it before fetching that URI. The volatile fields
 * fromUri, timestamp and cancelled carry state between the two threads.
 */
package com.mivorio.dev230101.app308797;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An {@link IntentService} subclass for handling asynchronous file download requests.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.mivorio.dev230101.app308797.FileDownloader.action.CANCEL";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev230101.app308797.extra.ACCEPT_HEADER";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app308797.extra.ERROR_MESSAGE";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev230101.app308797.extra.OVERWRITE";
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev230101.app308797.extra.PROGRESS_BYTES";
	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev230101.app308797.extra.TIMESTAMP";
	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev230101.app308797.extra.TOTAL_BYTES";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev230101.app308797.extra.TO_PATH";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev230101.app308797.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev230101.app308797.extra.FROM_URI";

	private static final String BROADCAST_CANCELLED = "com.mivorio.dev230101.app308797.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev230101.app308797.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev230101.app308797.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app308797.FileDownloader.broadcast.ERROR";
	private static final String BROADCAST_PROGRESS = "com.mivorio.dev230101.app308797.FileDownloader.broadcast.PROGRESS";

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;

	private volatile String fromUri;
	/**
	 * Set per request in onHandleIntent; onStartCommand compares a cancel's timestamp against it.
	 */
	private volatile long timestamp;

	/**
	 * Cancels that named a queued download, by URI with their timestamps, and the URIs of queued
	 * downloads reported cancelled, so the queue's copy of that cancel reports nothing more.
	 */
	private final Map<String, Long> queuedCancels = Collections.synchronizedMap(new HashMap<String, Long>());
	private final Set<String> cancelsReported = Collections.synchronizedSet(new HashSet<String>());

	LocalBroadcastManager broadcastManager;

	DownloadProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file on success or when an existing file is kept. Returns null when a
	 * parameter is null or an IOException was reported as ERROR.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri != null && toPath != null) {
			File file = new File(toPath);
			// A directory target gets a file name guessed from the URI, so "dir" plus ".../a.pdf"
			// usually becomes dir/a.pdf.
			if (file.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				file = new File(file, filename);
			}
			// With overwrite off, an existing file is returned without fetching, and the caller
			// still broadcasts DOWNLOADED for it.
			if (!overwrite && file.exists()) {
				return file;
			}
			WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (wifiLock != null) {
					// Not reference-counted, so the single release in finally frees the lock
					// however often it was acquired.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException uoe) {
						uoe.printStackTrace();
					}
				}
				final String filename = file.getAbsolutePath();
				broadcastDownloading(fromUri, filename, originalIntent);
				// The listener gets its own copy of the request intent, and it is kept in a field
				// so that onStartCommand and onDestroy can flag it cancelled mid-download.
				progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
				DownloadManager.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
				return file;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				broadcastError(fromUri, ioe.getMessage(), originalIntent);
			} finally {
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	private void broadcastCancelled(String uriString, Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null && originalIntent.getExtras() != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, uriString);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String uriString, String path, Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, uriString);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String uriString, String message, Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, uriString);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before onStartCommand and onHandleIntent, so every broadcast helper finds
		// broadcastManager set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Raising both flags lets a download still running see the cancel at its next onProgress
		// call.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onStartCommand passes a cancel request on to this queue too. No download of its URI
		// runs by now, so it is reported cancelled, unless its queued download was.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			final String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
			queuedCancels.remove(cancelFromUri);
			if (!cancelsReported.remove(cancelFromUri)) {
				broadcastCancelled(cancelFromUri, intent);
			}
			return;
		}
		// Recorded so that a cancel arriving on the main thread can tell whether it targets this
		// download.
		String fromUri = this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		// A download cancelled while it was queued is not fetched.
		final Long cancelTimestamp = queuedCancels.remove(fromUri);
		// The cancel applies if either timestamp is missing (0) or the cancel is not older than
		// the request. A download stamped 100 is stopped by a cancel stamped 150 but not by one
		// stamped 50.
		if (cancelTimestamp != null && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp)) {
			// Marks this URI so that, when the queue's copy of the cancel intent is handled, it
			// does not broadcast CANCELLED a second time.
			cancelsReported.add(fromUri);
			broadcastCancelled(fromUri, intent);
			return;
		}
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri != null && toPath != null) {
			File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// A cancel during the fetch wins: CANCELLED is sent instead of DOWNLOADED.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
				return;
			}
			if (downloadedFile != null) {
				String path = downloadedFile.getAbsolutePath();
				final Intent downloadedIntent = new Intent();
				downloadedIntent.setAction(BROADCAST_DOWNLOADED);
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					downloadedIntent.putExtras(intent.getExtras());
				}
				downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
				downloadedIntent.putExtra(EXTRA_TO_PATH, path);
				broadcastManager.sendBroadcast(downloadedIntent);
			}
		}
		else {
			// A missing URI or target path is reported as ERROR; nothing is fetched.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// Same rule as onHandleIntent: a missing timestamp on either side, or a cancel at
				// least as new as the running request, counts as a match.
				final boolean sameTimestamp = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
				// A null URI cancels whatever is running. An empty URI never matches, so it is
				// stored in queuedCancels.
				if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && sameTimestamp)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
				else {
					// The cancel targets a queued request or a stale one, so it is stored for
					// onHandleIntent to check when that URI comes up.
					queuedCancels.put(cancelFromUri, cancelTimestamp);
				}
			}
		}
		// super enqueues every intent, including cancels, which is why onHandleIntent also handles
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	final class DownloadProgressListener implements DownloadManager.DownloadCallback {

		volatile boolean cancelled;
		private String fromUri;
		private Intent intent;
		private long totalBytes;

		DownloadProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public int getBufferSize() {
			// The larger of 5% of the total and 2097152 bytes: a 104857600-byte file gives
			// 5242880, and an unknown total (0) gives 2097152.
			return Math.max((int)(totalBytes * 0.05), 2097152);
		}

		@Override
		public boolean onProgress(long progressBytes) {
			// Once cancelled, no further PROGRESS broadcasts go out, and the flag is returned to
			// the caller.
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, intent);
			}
			return cancelled;
		}

		@Override
		public void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		private void broadcastProgress(String uriString, long progressBytes, long totalBytes, Intent originalIntent) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PROGRESS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null) {
				intent.putExtras(originalIntent.getExtras());
			}
			intent.putExtra(EXTRA_FROM_URI, uriString);
			intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
			intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
			broadcastManager.sendBroadcast(intent);
		}
	}

}

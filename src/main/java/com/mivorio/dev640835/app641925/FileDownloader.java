package com.mivorio.dev640835.app641925;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs each command in turn on one worker thread, while cancel commands arrive on the main thread
 * in onStartCommand. That is why the shared state is volatile. Results go out as local broadcasts
 * carrying the command's extras plus FROM_URI.
 */
public class FileDownloader
  extends IntentService {
  /** The intent action to use when sending the cancel command. */
  public static final String ACTION_CANCEL = "com.mivorio.dev640835.app641925.FileDownloader.action.CANCEL";

  /** The intent action to use when broadcasting on cancel. */
  public static final String BROADCAST_CANCELLED = "com.mivorio.dev640835.app641925.FileDownloader.broadcast.CANCELLED";

  /** The intent action to use when broadcasting on complete. */
  public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev640835.app641925.FileDownloader.broadcast.DOWNLOADED";

  /** The intent action to use when broadcasting that a download has started. */
  public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev640835.app641925.FileDownloader.broadcast.DOWNLOADING";

  /** The intent action to use when broadcasting on error. */
  public static final String BROADCAST_ERROR = "com.mivorio.dev640835.app641925.FileDownloader.broadcast.ERROR";

  /** The intent action to use when broadcasting on progress. */
  public static final String BROADCAST_PROGRESS = "com.mivorio.dev640835.app641925.FileDownloader.broadcast.PROGRESS";

  /** The extra to define a Boolean control for overwriting existing files. */
  public static final String EXTRA_OVERWRITE = "com.mivorio.dev640835.app641925.extra.OVERWRITE";

  /** The extra to define the Accept header for the request. */
  public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev640835.app641925.extra.ACCEPT_HEADER";

  /** The extra to define the source URI. */
  public static final String EXTRA_FROM_URI = "com.mivorio.dev640835.app641925.extra.FROM_URI";

  /** The extra to define a long as a timestamp on the command. */
  public static final String EXTRA_TIMESTAMP = "com.mivorio.dev640835.app641925.extra.TIMESTAMP";

  /** The extra to define the destination path. */
  public static final String EXTRA_TO_PATH = "com.mivorio.dev640835.app641925.extra.TO_PATH";

  /** The extra to define an ArrayList<String> as a list of unacceptable MIME types for the result. */
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev640835.app641925.extra.UNACCEPTABLE_MIME_TYPES";

  /** The extra holding the error message of an error broadcast. */
  public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev640835.app641925.extra.ERROR_MESSAGE";

  /** The extra holding the number of bytes downloaded so far. */
  public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev640835.app641925.extra.PROGRESS_BYTES";

  /** The extra holding the total number of bytes to download. */
  public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev640835.app641925.extra.TOTAL_BYTES";
  /** Set when the download has been cancelled. */
  private volatile boolean cancelled;

  /** Hold onto the latest time we were commanded, cancel commands with an older time are ignored. */
  private volatile long timestamp;

  /** A reference to our "owning" progress listener so we can "cancel it". */
  volatile DownloadProgressListener progressListener;

  /** We use a local broadcast manager. */
  android.support.v4.content.LocalBroadcastManager broadcastManager;

  /** The source URI of the current download. */
  private volatile String uri;

  /**
   * Default constructor for the IntentService.
   */
  public FileDownloader() {
    // The name is used for the worker thread.
    super("FileDownloader");
  }

  /**
   * Download a file.
   *
   * @param fromUri The source URI.
   * @param toPath The destination path.
   * @param acceptHeader The Accept: string to send, if any.
   * @param unacceptableMimeTypes A list of unacceptable response content types.
   * @param overwrite True to overwrite existing files, otherwise false.
   * @param intent The original intent, if any.
   *
   * @return A reference to the resulting file or null if the download failed.
   */
  private File downloadFile(
    final String fromUri,
    final String toPath,
    final String acceptHeader,
    final Collection<String> unacceptableMimeTypes,
    final boolean overwrite,
    final Intent intent) {
    File file = null;
    if (fromUri != null && toPath != null) {
      file = new File(toPath);
      if (file.isDirectory()) {
        // With no content disposition or MIME type, the name comes from the source URI.
        String filename = URLUtil.guessFileName(fromUri, null, null);
        if (filename == null) {
          throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }

        file = new File(file, filename);
      }

      // When overwrite is off and the file exists, nothing is fetched and the existing file is
      // returned, later reported as downloaded.
      if (overwrite || !file.exists()) {
        // Keep Wi-Fi awake during the download.
        final WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiLock lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
          if (lock != null) {
            lock.setReferenceCounted(false); // A single release() frees the lock.
            try {
              // If acquiring throws, the download still goes ahead without the lock.
              lock.acquire();
            }
            catch (UnsupportedOperationException uoe) {
              uoe.printStackTrace();
            }
          }

          // Broadcast that we're downloading.
          String toFilename = file.getAbsolutePath();
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_DOWNLOADING);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          if (intent != null) {
            // Original extras are copied first, so the FROM_URI and TO_PATH put below replace any
            // same-named values.
            broadcastIntent.putExtras(intent.getExtras());
          }
          broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
          // This can differ from the requested path when that path is a directory.
          broadcastIntent.putExtra(EXTRA_TO_PATH, toFilename);
          broadcastManager.sendBroadcast(broadcastIntent);

          // Download and save.
          progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
          DownloadProgressListener listener = progressListener;
          if (fromUri == null) {
            throw new IllegalArgumentException("spec cannot be null");
          }
          HttpURLConnection connection = HttpDownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
          if (connection != null) {
            if (unacceptableMimeTypes != null && HttpDownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
              // FileNotFoundException is an IOException, so this takes the error path below and
              // returns null.
              connection.disconnect();
              throw new FileNotFoundException("Unacceptable content-type.");
            }
            HttpDownloadHelper.saveToFile(connection, file, listener);
          }
          else {
            throw new IOException("Unable to open a connection.");
          }
        }
        catch (final IOException e) {
          e.printStackTrace();
          broadcastError(fromUri, e.getMessage(), intent);
          return null;
        }
        finally {
          // The lock may not be held if acquire threw.
          if (lock != null && lock.isHeld()) {
            lock.release();
          }
        }
      }
    }

    return file;
  }

  /**
   * Report on a cancel.
   *
   * @param fromUri The source URI.
   * @param intent The original intent, if any.
   */
  private void broadcastCancelled(final String fromUri, final Intent intent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_CANCELLED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null && intent.getExtras() != null) {
      broadcastIntent.putExtras(intent.getExtras());
    }
    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Report on an error.
   *
   * @param fromUri The file we are downloading.
   * @param errorMsg The error message that occurred.
   * @param intent The original intent, if any.
   */
  private void broadcastError(final String fromUri, final String errorMsg, final Intent intent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcastIntent.putExtras(intent.getExtras());
    }
    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);

    broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A download still running on the worker thread is then reported as cancelled.
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    this.uri = intent.getStringExtra(EXTRA_FROM_URI);
    // A cancel of an earlier download does not carry over to this one.
    cancelled = false;
    // A missing timestamp reads as 0, which later lets any cancel command match.
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    final String path = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    // Existing files are replaced unless the command says otherwise.
    final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
    if (uri != null && path != null) {
      File toFile = downloadFile(uri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
      // Checked before success, so a download that finished after a cancel is still reported as
      // cancelled.
      if (cancelled) {
        broadcastCancelled(uri, intent);
      }
      else if (toFile != null) {
        // Broadcast that the download is complete.
        String downloadedFrom = uri;
        String downloadedTo = toFile.getAbsolutePath();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
          broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, downloadedFrom);
        broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedTo);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    }
    else {
      broadcastError(uri, getString(R.string.error_invalid_parameters), intent);
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null && action.equals(FileDownloader.ACTION_CANCEL)) {
        // Check to see if we have a matching download.
        final String cancelUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        boolean okToCancel = false;
        final long commandTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A zero timestamp on either side always allows the cancel. Otherwise a command older than
        // the running one is ignored: running 1000, cancel 900 is ignored, cancel 1000 cancels.
        if (commandTimestamp == 0 || timestamp == 0 || commandTimestamp >= timestamp) {
          okToCancel = true;
        }

        // && binds tighter than ||, so a cancel with no URI stops whatever is running, regardless
        // of timestamp. An empty URI never matches.
        if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(this.uri) && okToCancel) {
          cancelled = true;
          if (progressListener != null) {
            progressListener.cancelled = true;
          }

          // The worker broadcasts the cancellation when the download ends, and then goes on
          // with the queued downloads.
        }
      }
    }

    // Cancel intents are passed on too, so they are also queued for onHandleIntent, which ignores
    // them.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Relays progress as local broadcasts and holds the flag used to report cancellation.
   */
  private final class DownloadProgressListener
    implements HttpDownloadHelper.DownloadListener {
    volatile boolean cancelled;
    private Intent intent;
    private String uri;
    private long totalBytes;

    DownloadProgressListener(final String uri, final Intent intent) {
      this.uri = uri;
      this.intent = intent;
    }

    @Override
    public final int bufferSize() {
      // Buffer is 5% of the total, at least 2 MiB and at most 8 MiB. A total of 104857600 gives
      // 5242880, 10 MiB gives 2097152 and 1 GiB gives 8388608. An unknown or zero total gives
      // 2 MiB.
      return Math.min(Math.max((int)(0.05 * totalBytes), 2097152), 8388608);
    }

    @Override
    public final boolean onProgress(final long progressBytes) {
      if (!cancelled) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
          broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
      }

      // Returns true once cancelled, and no more progress is broadcast after that.
      return cancelled;
    }

    @Override
    public final void setTotalBytes(final long value) {
      totalBytes = value;
    }
  }
}

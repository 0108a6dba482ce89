/*
 * Fetches DownloadItem.remote over HTTP into DownloadItem.local, writing code, size, current,
 * status and msg on the item as it goes, with every listener call made from the thread that runs
 * run(). run() sets DOWNLOADING, then LOCAL on success, or ERROR through fail(), which also
 * deletes the file. After a stop the status stays DOWNLOADING, or becomes REMOTE when removeFile
 * was asked for. stop() only sets flags. The copy callback checks them at its next progress
 * report, so the thread ends there rather than at once.
 */
package com.quarero.carnet.vt.app.main.utils.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one item's remote URL into its local path on a thread of its own, keeping the item's
 * status, size and progress up to date. Every run ends with onStop, after onSuccess or onError.
 */
public class Downloader implements Runnable {

    public interface DownloaderListener {
        void onStart(Downloader downloader);

        void onProgress(Downloader downloader);

        void onError(Downloader downloader);

        void onSuccess(Downloader downloader);

        void onStop(Downloader downloader);
    }

    /** Thrown out of the copy loop when stop is called. */
    private static class StoppedException extends IOException {
    }

    public final DownloadItem item;
    private DownloaderListener listener;
    /**
     * Set by stop() from any thread and read by the download thread inside the copy callback,
     * hence volatile.
     */
    private volatile boolean stopRequested;
    /**
     * Set only at the very end of run(), whether it succeeded, failed or was stopped.
     */
    private volatile boolean stopped;
    private boolean removeFile;

    public Downloader(DownloadItem item) {
        this.item = item;
    }

    public void setDownloaderListener(DownloaderListener listener) {
        this.listener = listener;
    }

    public void start() {
        new Thread(this, "Downloader-" + item.tag).start();
    }

    /**
     * Ends the download; with removeFile the partial file is deleted and the item goes back to
     * REMOTE.
     */
    public void stop(boolean removeFile) {
        this.removeFile = removeFile;
        stopRequested = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void run() {
        item.status = DownloadItem.STATUS.DOWNLOADING;
        item.current = 0;
        if (listener != null) listener.onStart(this);
        HttpURLConnection connection = null;
        try {
            // Only spaces are escaped, so any other character must already be valid in a URL.
            connection = (HttpURLConnection) new URL(item.remote.replace(" ", "%20")).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // getResponseCode sends the request. Any status but 200 becomes an IOException, which
            // fail() reports with the message "HTTP <code>".
            item.code = connection.getResponseCode();
            if (item.code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + item.code);
            }
            // -1 when the server sends no length. The completeness check after the copy is then
            // skipped.
            item.size = connection.getContentLength();
            File local = new File(item.local);
            if (local.getParentFile() != null) {
                // Creates any missing folders above the target file so that FileOutputStream can
                // open it.
                local.getParentFile().mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(local)) {
                StreamCopyUtils.copy(in, out, new StreamCopyUtils.Listener() {
                    @Override
                    public void onBytesCopied(long bytesCopied) {
                        if (stopRequested) {
                            // onBytesCopied declares no checked exception, so the StoppedException
                            // leaves wrapped in an IllegalStateException and is unwrapped by the
                            // first catch below.
                            throw new IllegalStateException(new StoppedException());
                        }
                        item.current = bytesCopied;
                        if (listener != null) listener.onProgress(Downloader.this);
                    }
                });
            }
            // Example: size 1000 with current 800 throws "incomplete: 800 of 1000", so fail()
            // marks ERROR and deletes the file.
            if (item.size > 0 && item.current != item.size) {
                throw new IOException("incomplete: " + item.current + " of " + item.size);
            }
            // When the length was unknown, this turns size from -1 into the byte count actually
            // written.
            item.size = item.current;
            item.status = DownloadItem.STATUS.LOCAL;
            if (listener != null) listener.onSuccess(this);
        } catch (IllegalStateException e) {
            // A stop calls neither onSuccess nor onError. Without removeFile, the partial file and
            // the DOWNLOADING status are both left as they are.
            if (!(e.getCause() instanceof StoppedException)) {
                fail(e);
            } else if (removeFile) {
                new File(item.local).delete();
                item.status = DownloadItem.STATUS.REMOTE;
            }
        } catch (Exception e) {
            fail(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Set before onStop, so a listener calling isStopped() from onStop sees true.
            stopped = true;
            if (listener != null) listener.onStop(this);
        }
    }

    /**
     * Shared by every failure path: HTTP status, short body, I/O errors and non-stop
     * IllegalStateExceptions.
     */
    private void fail(Exception e) {
        item.status = DownloadItem.STATUS.ERROR;
        item.msg = e.getMessage();
        new File(item.local).delete();
        if (listener != null) listener.onError(this);
    }
}

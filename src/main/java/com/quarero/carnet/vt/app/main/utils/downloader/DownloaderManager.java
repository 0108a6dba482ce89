/*
 * Queues downloads, starts them on one background thread up to a limit on how many run at once,
 * and passes each downloader's callbacks on to one listener. The add and addAll methods wrap each
 * item in a Downloader, mark it PENDING and wake the thread. The run loop starts the first PENDING
 * entry when fewer than maxConcurrent are DOWNLOADING, and otherwise waits on the list. The
 * downloaders list is the shared state and also the monitor used for waiting and waking. Entries
 * leave the list only in onStop or when stop clears it. Nothing starts until start is called.
 */
package com.quarero.carnet.vt.app.main.utils.downloader;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloaderManager implements Downloader.DownloaderListener, Runnable {
    private static final String logTag = "DownloadManager.java";

    /**
     * Always at least 1, because create raises any value of zero or below to 1.
     */
    private int maxConcurrent;

    /**
     * The order of insertion is the order in which pending downloads start, because
     * nextPendingDownloader scans from the front.
     */
    private final List<Downloader> downloaders = new ArrayList<>();
    private Thread thread;
    /**
     * stop sets this to false before waking the thread, so the run loop ends instead of waiting
     * again.
     */
    private boolean running;
    /**
     * A single timestamp shared by every downloader, so the throttle in onProgress applies across
     * all of them. For example, if two downloaders report within 500 ms of each other, only the
     * first report reaches the listener.
     */
    private long lastProgressTime = 0;

    private DownloaderManager(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    public static DownloaderManager create(int maxConcurrent) {
        // For example, create(0) or create(-3) gives a manager that runs one download at a time.
        if (maxConcurrent <= 0) maxConcurrent = 1;
        return new DownloaderManager(maxConcurrent);
    }

    private OnDownloadItemListener listener;

    public OnDownloadItemListener getListener() {
        return listener;
    }

    public void setListener(OnDownloadItemListener listener) {
        this.listener = listener;
    }

    public void addAll(List<DownloadItem> items) {
        if (items == null || items.size() == 0) {
            return;
        }

        synchronized (downloaders) {
            for (DownloadItem item : items) {
                // Any incoming status is overwritten, so an item that is LOCAL is queued as well.
                item.status = DownloadItem.STATUS.PENDING;
                final Downloader downloader = new Downloader(item);
                downloader.setDownloaderListener(this);
                if (listener != null) listener.onItemUpdate(item);
                downloaders.add(downloader);
            }
            // One notifyAll wakes the run thread once for the whole batch.
            downloaders.notifyAll();
        }
    }

    public void add(DownloadItem item) {
        if (item == null) {
            return;
        }

        item.status = DownloadItem.STATUS.PENDING;
        final Downloader downloader = new Downloader(item);
        downloader.setDownloaderListener(this);
        if (listener != null) listener.onItemUpdate(item);
        synchronized (downloaders) {
            downloaders.add(downloader);
            downloaders.notifyAll();
        }
    }

    /**
     * Removal from the list happens only in onStop, so a queued item is only asked to stop here.
     * An item that is not queued gets its status reset to REMOTE, unless it is LOCAL, and the
     * listener is told.
     */
    public void remove(DownloadItem item) {
        if (item == null || item.tag == null) {
            return;
        }

        Downloader downloader = findDownloader(item.tag);
        if (downloader != null) {
            downloader.stop(true);
        } else {
            if (item.status != DownloadItem.STATUS.LOCAL) {
                item.status = DownloadItem.STATUS.REMOTE;
            }
            if (listener != null) listener.onItemUpdate(item);
        }
    }

    /**
     * Returns the first queued item whose tag matches, or null if none does. A null tag throws a
     * NullPointerException.
     */
    public DownloadItem findItem(String tag) {
        synchronized (downloaders) {
            for (Downloader downloader : downloaders) {
                if (tag.equals(downloader.item.tag)) {
                    return downloader.item;
                }
            }
        }
        return null;
    }

    private Downloader findDownloader(String tag) {
        synchronized (downloaders) {
            for (Downloader downloader : downloaders) {
                if (tag.equals(downloader.item.tag)) {
                    return downloader;
                }
            }
        }
        return null;
    }

    /**
     * Counts by item status, so an entry that has moved to any other status no longer takes up a
     * slot.
     */
    private int countDownloading() {
        int count = 0;
        synchronized (downloaders) {
            for (Downloader downloader : downloaders) {
                if (DownloadItem.STATUS.DOWNLOADING == downloader.item.status) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Reads the count and picks the next entry in two separate locked sections. It is called only
     * from run, on the manager's thread.
     */
    private Downloader startNextDownload() {
        int downloadingCount = countDownloading();
        if (downloadingCount >= maxConcurrent) {
            Log.d(logTag, "Max Downloading reached, tray again latter, current size:" + downloadingCount);
            return null;
        }

        Downloader downloader = nextPendingDownloader();
        if (downloader != null) {
            // The status is set before start, so the next countDownloading call already counts
            // this entry.
            downloader.item.status = DownloadItem.STATUS.DOWNLOADING;
            if (listener != null) listener.onItemUpdate(downloader.item);
            downloader.start();
            return downloader;
        }

        return null;
    }

    private Downloader nextPendingDownloader() {
        synchronized (downloaders) {
            Iterator<Downloader> iterator = downloaders.iterator();
            while (iterator.hasNext()) {
                Downloader downloader = iterator.next();
                if (downloader.item.status == DownloadItem.STATUS.PENDING) {
                    return downloader;
                }
            }
        }
        return null;
    }

    @Override
    public void run() {
        while (running) {
            Downloader downloader = startNextDownload();
            if (downloader != null) {
                Log.d(logTag, "Item start downloading:" + downloader.item);
            } else {
                // Waits until add, addAll, onStop or stop calls notifyAll. The check is made again
                // under the lock, so a change made since startNextDownload, stop included, is not
                // missed. An interrupt is only logged, and the loop goes on while running is true.
                synchronized (downloaders) {
                    try {
                        // For example, with maxConcurrent 2 and two entries DOWNLOADING, the
                        // thread waits even if entries are still PENDING.
                        if (running && (countDownloading() >= maxConcurrent || nextPendingDownloader() == null)) {
                            downloaders.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A second call does nothing while a thread exists. Because stop resets thread to null, the
     * manager can be started again afterwards.
     */
    public void start() {
        if (thread != null) {
            return;
        }

        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Order matters here: running is cleared first, then every downloader is stopped, the list is
     * emptied and the waiting thread is woken, so it sees running false and leaves the loop. join
     * then blocks until that thread has ended.
     */
    public void stop() {
        running = false;
        synchronized (downloaders) {
            for (Downloader downloader : downloaders) {
                if (!downloader.isStopped()) {
                    downloader.stop(true);
                }
            }
            // Once the list is empty, a later onStop callback for these downloaders finds nothing
            // to remove.
            downloaders.clear();
            downloaders.notifyAll();

        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    @Override
    public void onStart(Downloader downloader) {
        if (listener != null) listener.onItemUpdate(downloader.item);
    }

    /**
     * Sends an update only if more than 500 ms have passed since the last one sent. For example,
     * reports at 1000, 1300 and 1600 ms send updates at 1000 and 1600.
     */
    @Override
    public void onProgress(Downloader downloader) {
        if (listener != null) {
            long updateTime = System.currentTimeMillis();
            if (updateTime - lastProgressTime > 500) {
                listener.onItemUpdate(downloader.item);
                lastProgressTime = updateTime;
            }
        }
    }

    @Override
    public void onError(Downloader downloader) {
        if (listener != null) listener.onItemUpdate(downloader.item);
    }

    @Override
    public void onSuccess(Downloader downloader) {
        // The listener gets a status update first and then the completion callback.
        if (listener != null) {
            listener.onItemUpdate(downloader.item);
            listener.onItemDownloaded(downloader.item);
        }
    }

    @Override
    public void onStop(Downloader downloader) {
        // The size is read without taking the lock.
        Log.d(logTag, "onStop in DownloaderManager, current size:" + downloaders.size() +
                ", removing downloader:" + downloader);
        // The listener is told before the entry is removed.
        if (listener != null) listener.onItemUpdate(downloader.item);
        synchronized (downloaders) {
            // Removing the entry can free a slot, and notifyAll wakes run so it can start the next
            // pending download.
            downloaders.remove(downloader);
            downloaders.notifyAll();
        }
    }

    public interface OnDownloadItemListener {
        void onItemUpdate(DownloadItem item);

        void onItemDownloaded(DownloadItem item);
    }
}

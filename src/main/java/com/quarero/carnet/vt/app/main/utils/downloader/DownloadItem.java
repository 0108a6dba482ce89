/*
 * Holds the state of one download: a tag used to look it up, remote and local locations, a status,
 * two byte counters and a result code with message. The create method sets only the tag, the
 * locations and the status, so size, current and code start at zero and msg at null.
 */
package com.quarero.carnet.vt.app.main.utils.downloader;

public class DownloadItem {
    /**
     * REMOTE and LOCAL are the states an item outside the queue can hold. DownloaderManager sets
     * PENDING when an item is queued and DOWNLOADING when a download starts.
     */
    public enum STATUS {
        REMOTE,
        PENDING,
        DOWNLOADING,
        ERROR,
        LOCAL
    }

    public String tag;
    public STATUS status;
    public String remote;
    public String local;

    public long size;
    public long current;
    public int code;
    public String msg;

    public static DownloadItem create(String tag, String remote, String local, STATUS status) {
        DownloadItem item = new DownloadItem();
        item.tag = tag;
        item.remote = remote;
        item.local = local;

        item.status = status;
        return item;
    }

    @Override
    public String toString() {
        return "DownloadItem{" +
                "tag='" + tag + '\'' +
                ", status=" + status +
                ", remote='" + remote + '\'' +
                ", local='" + local + '\'' +
                ", size=" + size +
                ", current=" + current +
                ", msg='" + msg + '\'' +
                '}';
    }
}

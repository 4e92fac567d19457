// Stand-in for the ThinDownloadManager library (not served by any registry here): the listener
// its callers implement.
package com.thin.downloadmanager;

/** Told on the main thread how a {@link DownloadRequest} ends, and how far it has got. */
public interface DownloadStatusListener {

    void onDownloadComplete(int id);

    /** The message is never null; see the ERROR_ codes of {@link ThinDownloadManager}. */
    void onDownloadFailed(int id, int errorCode, String errorMessage);

    /** progress is a percentage, or -1 while the server has not said how big the file is. */
    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}

// Stand-in for the ThinDownloadManager library (not served by any registry here): one download,
// built with the chained setters its callers use.
package com.thin.downloadmanager;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/** What to fetch, where to write it and whom to tell; handed to {@link ThinDownloadManager#add}. */
public class DownloadRequest {

    /** The order the manager would take queued requests in. */
    public enum Priority {
        HIGH
    }

    final Uri uri;
    final Map<String, String> headers = new LinkedHashMap<>();
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    Uri destinationUri;
    DownloadStatusListener listener;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest addCustomHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    /** A file:// uri or a plain absolute path; its path is the file written. */
    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    /** Each request starts at once on its own thread, so the priority changes nothing. */
    public DownloadRequest setPriority(Priority priority) {
        return this;
    }

    /** The listener is called on the main thread, so no context is needed to reach it. */
    public DownloadRequest setDownloadContext(Context context) {
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }
}

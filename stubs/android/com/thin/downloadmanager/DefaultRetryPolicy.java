// Stand-in for the ThinDownloadManager library (not served by any registry here): the retry
// policy its callers pass to a request.
package com.thin.downloadmanager;

/** How long one attempt may wait for the server, and how many times a failed attempt is repeated. */
public class DefaultRetryPolicy {

    final int timeoutMs = 5000;
    final int retries = 1;
}

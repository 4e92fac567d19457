// Stand-in for the AdvancedWebView library (not served by any registry here): a WebView with the
// members the eye-donation screen calls, reporting page events to its Listener.
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that passes page start, finish and load errors, and download requests, to one
 * {@link Listener}, and takes the hosting activity's lifecycle and Back calls (onResume and
 * onPause are WebView's own).
 */
public class AdvancedWebView extends WebView {

    /** Receives the page events of an {@link AdvancedWebView}. */
    public interface Listener {

        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType,
                long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    private Listener listener;

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (listener != null) {
                    listener.onPageStarted(url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (listener != null) {
                    listener.onPageFinished(url);
                }
            }

            // The framework's newer error callback forwards main-frame errors to this one, so
            // only errors of the page itself (not of its images or scripts) arrive here.
            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (listener != null) {
                    listener.onPageError(errorCode, description, failingUrl);
                }
            }
        });
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimeType, long contentLength) {
                if (listener != null) {
                    // The file name is the last path segment of the url, or empty when it has none.
                    String path = android.net.Uri.parse(url).getLastPathSegment();
                    listener.onDownloadRequested(url, path == null ? "" : path, mimeType,
                            contentLength, contentDisposition, userAgent);
                }
            }
        });
        // onExternalPageRequest is never called: every link opens inside this view.
    }

    /** The activity is taken for the library's signature; only the listener is kept. */
    public void setListener(Activity activity, Listener listener) {
        this.listener = listener;
    }

    /** Detaches and destroys the view; it must not be used afterwards. */
    public void onDestroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        destroy();
    }

    /** Nothing this view starts waits for an activity result, so results are ignored. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /**
     * Goes back one page if there is one.
     *
     * @return true when there was no page to go back to, so the caller should handle Back
     */
    public boolean onBackPressed() {
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }
}

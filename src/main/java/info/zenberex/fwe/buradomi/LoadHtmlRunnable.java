/*
 * Runnable that loads an HTML string into the activity's WebView on the UI thread, using the
 * callback's URL as base for relative links.
 */
package info.zenberex.fwe.buradomi;

class LoadHtmlRunnable implements Runnable {

    final String html;
    final PageCallback pageCallback;

    LoadHtmlRunnable(PageCallback pageCallback, String html) {
        this.pageCallback = pageCallback;
        this.html = html;
    }

    @Override
    public void run() {
        pageCallback.activity.webView.loadDataWithBaseURL(pageCallback.baseUrl,html,"text/html","utf-8", "");
    }
}

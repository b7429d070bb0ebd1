/*
 * OkHttp callback for `submit` that reads the whole response and has LoadHtmlRunnable load it into
 * the WebView on the UI thread, with the request URL as base; failures are only logged.
 */
package info.zenberex.fwe.buradomi;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import common.AppHelper;

import java.io.IOException;

class PageCallback implements Callback {
    final JavaScriptInterface owner;
    final MainActivity activity;
    final String baseUrl;

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read whatever the status code, so error pages are shown too.
        String res = response.body().string();
        activity.runOnUiThread(new LoadHtmlRunnable(this, res));
    }

    PageCallback(JavaScriptInterface owner, MainActivity activity, String baseUrl) {
        this.owner = owner;
        this.activity = activity;
        this.baseUrl = baseUrl;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        AppHelper.logError("Exception　" + e.toString());
    }
}

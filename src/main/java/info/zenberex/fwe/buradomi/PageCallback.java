package info.zenberex.fwe.buradomi;

import j0.b0_2;
import j0.e_2;
import j0.f_2;

import util.AppHelper;

import java.io.IOException;

class PageCallback implements f_2 {
    final JavaScriptInterface owner;
    final MainActivity activity;
    final String baseUrl;

    @Override
    public void b(e_2 call, b0_2 response) throws IOException {
        String res = response.a().j();
        activity.runOnUiThread(new LoadHtmlRunnable(this, res));
    }

    PageCallback(JavaScriptInterface owner, MainActivity activity, String baseUrl) {
        this.owner = owner;
        this.activity = activity;
        this.baseUrl = baseUrl;
    }

    @Override
    public void a(e_2 call, IOException e) {
        AppHelper.error("Exception　" + e.toString());
    }
}

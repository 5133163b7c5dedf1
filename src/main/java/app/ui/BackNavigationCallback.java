/*
 * Handles a back gesture in one of two ways chosen by mode. Mode 0 treats target as a
 * WebAppActivity and steps back inside it; any other mode casts target to a Runnable and runs it.
 */
package app.ui;

import android.webkit.WebView;
import android.window.OnBackInvokedCallback;

import de.dradatec.appstow.WebAppActivity;

public final class BackNavigationCallback implements OnBackInvokedCallback {
    public final int mode;
    public final Object target;

    public BackNavigationCallback(int mode, Object target) {
        super();
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onBackInvoked() {
        switch (this.mode) {
            case 0:
                WebAppActivity webAppActivity = (WebAppActivity) this.target;

                // An open custom view is closed first and takes the whole gesture; page history is
                // used only when none is shown.
                if (webAppActivity.customView != null) {
                    webAppActivity.hideCustomView();
                } else {
                    final WebView webView = webAppActivity.webView;
                    // With no web view or no history, this gesture does nothing.
                    if (webView != null && webView.canGoBack()) {
                        webAppActivity.webView.goBack();
                        // Posting a mode 1 WebAppRunnable defers the navigation-state refresh to a
                        // later pass of the web view's message queue, after goBack has been
                        // issued.
                        webAppActivity.webView.post(new WebAppRunnable(webAppActivity, 1));
                    }
                }
            break;

            default:
                ((Runnable) this.target).run();
        }
    }
}

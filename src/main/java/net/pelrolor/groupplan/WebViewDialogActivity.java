/*
 * Shows a URL from the launching intent in a WebView inside a dialog drawn over the splash layout,
 * then moves the user on once the dialog closes. The intent extras decide whether the dialog can
 * be cancelled and whether a close image appears after each page load. Cancelling, the close image
 * and the back key all go through closeWebView. It records the URL in AppController and then opens
 * MainActivity with the group data if any was passed, or the splash screen otherwise.
 */
package net.pelrolor.groupplan;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.utils.Constants;

public class WebViewDialogActivity extends Activity {

    /**
     * Defaults to true when the can_close extra is missing, and controls both whether the dialog
     * can be cancelled and whether the close image is shown.
     */
    Boolean canClose = true;
    String url, jsonGroup;
    int signUpMode;

    private Button btLaunchWVD, btClose;
    private WebView webView;

    private Dialog webViewDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        getIntent().getExtras();

        // Retrieve data sent
        signUpMode = getIntent().getIntExtra("groupMode",0);
        jsonGroup =  getIntent().getStringExtra("groupData");
        url = getIntent().getStringExtra("url");
        canClose = getIntent().getBooleanExtra("can_close",true);


        // Create dialog
        webViewDialog = new Dialog(this);
        webViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Set title invisible
        webViewDialog.setContentView(R.layout.webview_dialog);
        webViewDialog.setCancelable(canClose); // user may cancel only when closing is allowed
        // Cancelling with back or an outside touch takes the same path as the close image, so the
        // URL is recorded and the next screen opened either way.
        webViewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                closeWebView();
            }
        });

        webView = (WebView) webViewDialog.findViewById(R.id.wb_webview);
        webView.setScrollbarFadingEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("AndroidWebView");
        // Passing true also drops disk-cached files, so each launch loads the page fresh.
        webView.clearCache(true);
        // The close image is revealed only once a page finishes loading, so the user cannot leave
        // before content appears even when closing is allowed.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Show close bt.
                if(WebViewDialogActivity.this.canClose) {
                    final ImageView closeImage = (ImageView) webViewDialog.findViewById(R.id.close_bt_img);
                    closeImage.setVisibility(View.VISIBLE);
                    closeImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeWebView();
                        }
                    });
                }
            }
        });
        webView.loadUrl(url);
        webViewDialog.show();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed here so its window is not left attached to a destroyed activity.
        webViewDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeWebView();
    }

    /* Close webview and return to main activity */
    private void closeWebView(){

        // Save url visited
        AppController.setUrlVisited(url);
        webViewDialog.dismiss();

        // Return to main activity
        if(jsonGroup != null) {
            // Both puts use the key groupMode, so the value MainActivity reads is signUpMode, not
            // INTENT_EDIT.
            Intent in = new Intent(this, MainActivity.class);
            in.putExtra("groupMode", Constants.INTENT_EDIT);
            in.putExtra("groupMode", signUpMode);
            in.putExtra("groupData", jsonGroup);
            startActivity(in);
            finish();
        }
        else {
            // CLEAR_TOP removes any activities above an existing SplashScreen in the task instead
            // of stacking a new one on top.
            Intent i = new Intent(this, SplashScreen.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }
}

/*
 * Shows a login page in a WebView at the URL passed in the "url" intent extra, and checks each
 * page that starts loading. A page on the same host whose path contains atcLogin.php ends the
 * activity: the session, license and email from its query string come back as result extras with
 * RESULT_OK, or it returns RESULT_CANCELED if any of them is missing. A callback URL that cannot
 * be parsed also cancels.
 */
package com.fendefen.field3d;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

public class FendefenLoginActivity extends Activity {

    private final static String CALLBACK_PATH = "atcLogin.php";

    private final static String TAG = FendefenLoginActivity.class.getSimpleName();
    public final static String OAUTH_SESSION = "fendefenAccountSession";
    public final static String LICENSE = "license";
    public final static String EMAIL = "email";
    public final static String LOGIN_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webView = new WebView(this);

        Intent myIntent = getIntent();
        if(myIntent == null){
            finish();
            return;
        }

        Bundle extras = myIntent.getExtras();
        // With no "url" extra the activity finishes without setting a result.
        Object aUrl = extras.get(LOGIN_URL);

        if(aUrl == null){
            finish();
            return;
        }

        final String startUrl = aUrl.toString();
        if(startUrl == null){
            finish();
            return;
        }

        webView.loadUrl(startUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                URL aUrl;

                try {
                    aUrl = new URL(url);
                } catch (MalformedURLException e) {
                    Log.e(TAG,"Fendefen login failed",e);
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }

                String queryStr = aUrl.getQuery();
                String path = aUrl.getPath();


                // The host check ignores case and compares with the start URL's host, so a
                // callback path on any other host lets the page keep loading.
                if(path.contains(CALLBACK_PATH) && isSameHost(aUrl, startUrl)){
                    Intent returnData = new Intent();
                    String oauthSession = "";
                    String license = "";
                    String email = "";
                    // Each pair is split on its first "=", so values keep any "=" they contain.
                    // Empty values are skipped, so an empty field cancels the login.
                    String[] aQuery = queryStr == null ? new String[0] : queryStr.split("&");
                    // Values are not URL-decoded, and a name that appears twice keeps its last
                    // value; for example "email=a=b" gives email "a=b".
                    for(int i = 0;i < aQuery.length;i++){
                        String[] pair = aQuery[i].split("=", 2);
                        if(pair.length > 1){

                            String name = pair[0];
                            String val = pair[1];

                            if(name.equals(OAUTH_SESSION)){
                                oauthSession = val;
                            }
                            if(name.equals(LICENSE)){
                                license = val;
                            }
                            if(name.equals(EMAIL)){
                                email = val;
                            }
                        }
                    }

                    if(oauthSession.equals("") || license.equals("") || email.equals("")){
                        Log.e(TAG,"Fendefen login returned invalid tokens");
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {
                        returnData.putExtra(OAUTH_SESSION,oauthSession);
                        returnData.putExtra(LICENSE,license);
                        returnData.putExtra(EMAIL,email);
                        setResult(RESULT_OK, returnData);
                        finish();
                    }
                }
            }
        });
        setContentView(webView);
    }

    /**
     * If the start URL cannot be parsed, this returns false, so no callback is ever accepted.
     */
    private static boolean isSameHost(URL url, String startUrl) {
        try {
            return url.getHost().equalsIgnoreCase(new URL(startUrl).getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }
}

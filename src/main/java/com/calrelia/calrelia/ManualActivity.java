/*
 * Shows a bundled HTML manual in a WebView, chosen by the "lng" extra, or the shop's buy page when
 * that extra is "buy". Missing or unknown values fall back to English.
 */
package com.calrelia.calrelia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.common.CommonUtils;

public class ManualActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        setContentView(R.layout.manual_layout);

        WebView wv = findViewById(R.id.webView);

        Bundle extras = getIntent().getExtras();
        String lng = "";

        if (extras != null && extras.containsKey("lng"))
            lng = extras.getString("lng");

        if (lng == null || lng.equals(""))
            lng = "en";

        // Only these values reach the asset path below, so no other value can build an asset file
        // name.
        if (!(lng.equals("en") ||
              lng.equals("de") ||
              lng.equals("es") ||
              lng.equals("fr") ||
              lng.equals("ru") ||
              lng.equals("zh") ||
              lng.equals("buy")))
            lng = "en";

        Log.d("myLog","Locale:"+lng);

        if (lng.equals("buy"))
        {
            // Set before loading, so that links leading away from the shop open in another app.
            wv.setWebViewClient(new ExternalLinkClient());
            wv.loadUrl("https://shop.example/buy?language="+CommonUtils.getLanguageCode());
        }
        else
            wv.loadUrl("file:///android_asset/www/calrelia_manual_"+lng+".html");
    }

    // Keeps the shop's own pages in the WebView and opens every other link externally.
    public static class ExternalLinkClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri = Uri.parse(url);

            // Returning false lets the WebView load the page itself. Returning true below makes it
            // skip the URL after handing it to an ACTION_VIEW intent. An http link to the same
            // host also goes out, since the scheme must be https.
            if ("https".equalsIgnoreCase(uri.getScheme()) && "shop.example".equalsIgnoreCase(uri.getHost()))
                return false;
            else
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                view.getContext().startActivity( intent );
                return true;
            }
        }
    }
}

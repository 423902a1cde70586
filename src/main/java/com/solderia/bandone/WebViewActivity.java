/*
 * Shows one of two bundled HTML documents, chosen by the showType extra, in a WebView under a
 * title bar. The back icon closes the screen and, unless the fromAbout extra was true, opens
 * LoadingActivity; the hardware back key is ignored.
 */
package com.solderia.bandone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class WebViewActivity extends Activity
{
    public static final int USER_AGREEMENT_TYPE = 1;
    public static final int PRIVACY_POLICY_TYPE = 2;

    private boolean fromAbout;

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        ImageView backIcon = findViewById(R.id.backIcon);
        backIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();

                // fromAbout is read at click time, so it sees the value set from the intent later
                // in onCreate.
                if (!fromAbout)
                {
                    Intent intent = new Intent(WebViewActivity.this, LoadingActivity.class);
                    startActivity(intent);
                }
            }
        });

        TextView textView = findViewById(R.id.titleLabel);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        int showType = getIntent().getIntExtra("showType", 0);
        fromAbout = getIntent().getBooleanExtra("fromAbout", false);

        // Only showType 1 selects the user agreement; 2, the default 0 and any other value fall
        // through to the privacy policy.
        if (showType == USER_AGREEMENT_TYPE)
        {
            textView.setText(R.string.user_agreement);
            webView.loadUrl("file:////android_asset/user_agreement.html");
        }
        else
        {
            textView.setText(R.string.privacy_policy);
            webView.loadUrl("file:////android_asset/privacy_policy.html");
        }

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loading the URL here and returning true keeps followed links inside this WebView
                // instead of handing them to another app.
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed()
    {
        // Back button is ignored
    }
}

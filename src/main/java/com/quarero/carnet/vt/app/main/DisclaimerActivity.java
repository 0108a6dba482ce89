/*
 * Shows a disclaimer page bundled in the app's assets inside a WebView and picks the page by a
 * language string resource. The back icon closes the screen, and the title is set from a string
 * resource.
 */
package com.quarero.carnet.vt.app.main;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarero.carnet.autolayout.BaseActivity;
import com.quarero.carnet.vt.R;

public class DisclaimerActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        webView = findViewById(R.id.wvLicense);

        ImageView ivBack = findViewById(R.id.iv_back);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.disclaimer);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadPage(assetBaseUrl + getString(R.string.lang) + ".htm");
    }

    private void loadPage(String url) {
        webView.loadUrl(url);
        webView.getSettings();
    }

    private static final String assetBaseUrl = "file:///android_asset/disclaimer/";
}

/*
 * Screen with a title and an image view. The image view is handed to IdentifyManager.setQr right
 * after the layout is set, and the back icon finishes the activity.
 */
package com.quarero.carnet.vt.app.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarero.carnet.autolayout.BaseActivity;
import com.quarero.carnet.common.identify.IdentifyManager;
import com.quarero.carnet.vt.R;

public class QrActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        TextView titleView = findViewById(R.id.tv_title);
        qrImage = findViewById(R.id.ivQr);
        titleView.setText(getText(R.string.qr_title));
        // qrImage must already be looked up here, because the view itself is passed to
        // IdentifyManager.
        new IdentifyManager(this).setQr(qrImage);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private ImageView qrImage;
}

/*
 * Shows the app's about screen: a version label, an identify code, an upgrade entry with a
 * new-version badge, and a disclaimer entry shown only for CN or TW locales. onCreate wires the
 * views and fills the version text once. onResume re-evaluates the badge from the stored version
 * code, and the upgrade listener re-evaluates it again when a check stops. Six taps on rl_qq
 * within one second set secretMenuEnabled; after that, a long press on rl_version shows the toast
 * from showBackdoorMessage.
 */
package com.quarero.carnet.vt.app.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarero.carnet.autolayout.BaseActivity;
import com.quarero.carnet.common.identify.IdentifyManager;
import com.quarero.carnet.mr.a.util.ToastUtil;
import com.quarero.carnet.vt.PreferencesUtils;
import com.quarero.carnet.vt.R;
import com.quarero.carnet.vt.app.main.config.TimaConfig;
import com.quarero.carnet.vt.upgrade.UpgradeConfig;
import com.quarero.carnet.vt.upgrade.UpgradeKit;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout upgradeLayout;

    private static final String LOG_TAG = "AboutActivity";
    private ImageView upgradeNewImage;
    private RelativeLayout disclaimerLayout;
    private TextView titleView;
    private TextView versionNameView;
    private TextView identifyView;
    private ImageView backButton;
    /**
     * Uptime stamps of the last six rl_qq taps, oldest first; onClick shifts them left and writes
     * the newest at the end.
     */
    private long[] clickTimes = new long[6];
    private Context context;
    /**
     * Set by the rapid-tap check and never cleared while this activity lives; it gates the
     * long-press toast.
     */
    private boolean secretMenuEnabled = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Must be set before showVersionInfo, which hands it to IdentifyManager; hasNewVersion and
        // the upgrade listener use it too.
        context = this;
        initViews();
        showVersionInfo();
    }

    private void initViews() {

        backButton = findViewById(R.id.iv_back);
        titleView = findViewById(R.id.tv_title);
        versionNameView = findViewById(R.id.tvVersionName);
        identifyView = findViewById(R.id.tvIdentify);
        upgradeLayout = findViewById(R.id.rlUpgrade);
        upgradeNewImage = findViewById(R.id.ivUpgradeNew);
        disclaimerLayout = findViewById(R.id.rlDisclaimer);

        titleView.setText(R.string.about_title);
        backButton.setOnClickListener(this);
        upgradeLayout.setOnClickListener(this);
        disclaimerLayout.setOnClickListener(this);
        // Only CN or TW locales keep the disclaimer entry; elsewhere it is removed from the
        // layout, so its click listener can't fire.
        if (!isChineseRegion()) {
            disclaimerLayout.setVisibility(View.GONE);
        }

        findViewById(R.id.rl_qq).setOnClickListener(this);
        findViewById(R.id.rl_version).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (secretMenuEnabled) {
                    showBackdoorMessage();
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    private void showVersionInfo() {

        // The version label is a fixed string, with -EXT appended when TimaConfig.isExt is set.
        String version = "3.11.200921" + (TimaConfig.isExt ? "-EXT" : "");

        versionNameView.setText(version);

        String identifyValue = new IdentifyManager(context).getIdentifyCode();
        identifyView.setText(identifyValue);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The badge is re-read on every resume, so it follows whatever version code is stored at
        // that moment rather than only the value seen at creation.
        updateUpgradeNewVisibility();
    }

    private void updateUpgradeNewVisibility() {
        if (hasNewVersion()) {
            upgradeNewImage.setVisibility(View.VISIBLE);
        } else {
            upgradeNewImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.iv_back) {
            finish();

        } else if (id == R.id.rlUpgrade) {
            checkUpgrade();

        } else if (id == R.id.rlDisclaimer) {
            startActivity(new Intent(this, DisclaimerActivity.class));
        } else if (id == R.id.rl_qq) {
            // Shifts out the oldest stamp; once the newest is written, slot 0 holds the tap made
            // five taps before the current one.
            System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
            clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
            // Six taps spanning at most one second unlock the menu. For example, taps at 0, 150,
            // 300, 450, 600 and 750 ms leave 0 in slot 0, and 750 − 0 ≤ 1000 passes, while a 1200
            // ms span fails. Unfilled slots hold 0, which passes only if uptime itself is under a
            // second.
            if (SystemClock.uptimeMillis() - clickTimes[0] <= 1000) {
                secretMenuEnabled = true;
                Toast.makeText(getApplicationContext(), "当你点击6次之后才会出现", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * 检查App 是否需要更新
     */
    private void checkUpgrade() {

        UpgradeKit.UpgradeListener listener = new UpgradeKit.UpgradeListener() {
            @Override
            public void onStart() {
                Log.d(LOG_TAG, "checkAppUpgrade, onStart");
                ToastUtil.showToast(AboutActivity.this, getString(R.string.checking_upgrade));
            }

            @Override
            public void onContinue() {
                Log.d(LOG_TAG, "checkAppUpgrade, onStart");
            }

            @Override
            public void onExit() {
                Log.d(LOG_TAG, "checkAppUpgrade, onExit");
                // Exit is handled like a forced exit, so both end in the same local broadcast.
                onForceExit();
            }

            @Override
            public void onForceExit() {
                Log.d(LOG_TAG, "checkAppUpgrade, onForceExit");
                Intent intent = new Intent("action_local_app_exit");
                // Sent through LocalBroadcastManager, so only receivers registered in this process
                // for action_local_app_exit see it.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void onStop() {
                Log.d(LOG_TAG, "checkAppUpgrade, onStart");
                // Re-evaluates the badge once the check ends, so it reflects the stored version
                // code after the check.
                updateUpgradeNewVisibility();
            }
        };

        UpgradeKit.build(this, listener).checkUpgrade(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private boolean hasNewVersion() {

        int newVersionCode = PreferencesUtils.getInt(context, UpgradeConfig.VERSION_CODE_KEY);
        // The badge shows only when the stored code is strictly greater than this fixed number.
        return newVersionCode > 416006851;
    }

    private void showBackdoorMessage() {
        Toast.makeText(getApplicationContext(), "这是后门", Toast.LENGTH_SHORT).show();
    }

    private boolean isChineseRegion() {

        final String country = getResources().getConfiguration().locale.getCountry();

        // Compares the country code of the current configuration's locale; any other country, or
        // an empty code, returns false.
        return country.equals("CN") || country.equals("TW");
    }
}

/*
 * Launch screen that stores the root layout's measured size in preferences and makes sure the
 * phone, storage and location permissions are granted. It then runs an upgrade check whose
 * listener either opens ActivityMain or closes. Control goes from onCreate to checkPermissions;
 * when permissions are missing it resumes through onRequestPermissionsResult or onActivityResult,
 * both keyed by request code 101, before reaching proceedAfterPermissions and checkAppUpgrade. The
 * mainStarted flag lets ActivityMain start only once however often the listener continues.
 */
package com.quarero.carnet.vt;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quarero.carnet.vt.app.main.ActivityMain;
import com.quarero.carnet.vt.app.main.config.TimaConfig;
import com.quarero.carnet.vt.upgrade.UpgradeKit;
import com.quarero.lib.litepermissions.LitePermissions;

import java.util.List;

/**
 * @ClassName SplashActivity
 * @Description 闪屏启动页面
 *              必备权限的检查
 *              检查更新
 */
public class SplashActivity extends Activity {

    private static final String logTag = "SplashActivity";

    private static final int permissionRequestCode = 101;
    private static final String[] requiredPermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    private boolean mainStarted = false;

    private boolean hasRunBefore() {
        SharedPreferences pref = getSharedPreferences(logTag, MODE_PRIVATE);
        return pref.getBoolean("isRun", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(logTag,"----- onCreate ------");
        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        Log.e(logTag,"----- onCreate1 ------");
        final LinearLayout layout = findViewById(R.id.ll_layout);
        // Measured sizes are zero until the first layout pass, so width and height are read in a
        // global layout callback instead of directly in onCreate.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener at once means the size is stored only after the first
                // layout, not again on every later relayout.
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = layout.getMeasuredHeight();
                int width  = layout.getMeasuredWidth();
                PreferencesUtils.putInt(SplashActivity.this, "screenWidth", width);
                PreferencesUtils.putInt(SplashActivity.this, "screenHeight", height);
                Log.e(logTag,"----- height=" + height + "  width =  " +width);
            }
        });
        Log.e(logTag,"----- onCreate2 ------");
        checkPermissions();
        Log.e(logTag,"----- onCreate  complete ------");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(logTag,"onNewIntent --------------");
    }

    private void checkPermissions() {
        // When this returns false, nothing more happens here; the flow continues from
        // onRequestPermissionsResult or onActivityResult carrying the same request code.
        if (LitePermissions.hasPermissions(this, permissionRequestCode, requiredPermissions)) {
            Log.d(logTag, "has necessary permission");
            proceedAfterPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(logTag, "onRequestPermissionsResult.");
        LitePermissions.processResult(this, null, requestCode, permissions, grantResults, new LitePermissions.PermissionCallbacks() {
            @Override
            public void onPermissionCallback(int requestCode, List<String> permissions, boolean blocked) {
                if (requestCode == permissionRequestCode) {
                    // 存在被永久拒绝的权限--finish()
                    if (blocked) {
                        // A blocked permission ends the splash screen without running the upgrade
                        // check or opening the main screen.
                        finish();
                    } else {
                        proceedAfterPermissions();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back with code 101 runs the whole check again, so permissions granted in the
        // meantime lead on to the upgrade step.
        if (requestCode == permissionRequestCode) {
            checkPermissions();
        }
    }

    private void proceedAfterPermissions() {
        // The toast appears only when TimaConfig.isExt is set; the upgrade check runs either way.
        if (TimaConfig.isExt) {
            Toast.makeText(this, "\u5f53\u524d\u4f7f\u7528\u5916\u90e8\u914d\u7f6e\u6587\u4ef6carnettest_vt.json", Toast.LENGTH_SHORT).show();
        }
        checkAppUpgrade();
    }

    private void checkAppUpgrade() {
        UpgradeKit.build(this, new UpgradeKit.UpgradeListener() {
            @Override
            public void onStart() {
                Log.d(logTag, "checkAppUpgrade, onStart");
            }

            @Override
            public void onContinue() {
                Log.d(logTag, "checkAppUpgrade, onContinue");
                if (mainStarted) return;
                mainStarted = true;
                Intent intent = new Intent(SplashActivity.this, ActivityMain.class);
                startActivity(intent);
                // Finishing after startActivity takes the splash screen off the back stack, so
                // pressing back in ActivityMain does not return here.
                finish();
            }

            @Override
            public void onExit() {
                Log.d(logTag, "checkAppUpgrade, onExit");
                // Both exit callbacks only finish this activity; neither ends the process nor
                // opens ActivityMain.
                finish();
            }

            @Override
            public void onForceExit() {
                Log.d(logTag, "checkAppUpgrade, onForceExit");
                finish();
            }

            @Override
            public void onStop() {

                Log.d(logTag, "checkAppUpgrade, onStop");
            }
        }).checkUpgrade(false);
    }

}

/*
 * Follows the app from its launcher intent to its main screen in one JUnit method. Each activity
 * is built from the class named in an intent's component and run through Robolectric's full setup.
 * The splash's permission request is answered with grants, the main looper is idled until the
 * splash queues its next start, and that start is built as the main screen. printVisible then
 * walks the decor view depth first, and screenshot lays the same tree out at a fixed 800 by 480
 * pixels before drawing it to a PNG.
 */
package com.quarero.carnet.vt;

import static com.quarero.carnet.vt.TestSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarero.carnet.stub.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The app's start in its host, Robolectric (README: "Start the app"): the stand-in backend runs on
 * this machine, Android's launcher intent opens the MAIN/LAUNCHER activity after App, the user
 * grants the permissions it asks for, and the start is followed to the main screen, whose texts
 * and view ids are printed and whose picture is written to target/screenshots/main.png.
 * Not part of the test suite: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Same port as TestSupport.Backend; the finally block stops the server even when a step
        // throws, so the port is not left bound for later runs.
        BackendServer backend = new BackendServer(18480);
        backend.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The package manager resolves the MAIN/LAUNCHER entry; if the package has none this
            // is null, and launch then fails with a NullPointerException.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity splash = launch(launch);
            System.out.println("started " + splash.getClass().getName());

            ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            // Null when the splash made no request during setup, in which case the grant step is
            // skipped.
            if (request != null) {
                System.out.println("user grants " + Arrays.toString(request.requestedPermissions));
                // Granting in the shadow application first makes later permission checks agree
                // with the all-granted result array delivered below, which holds one
                // PERMISSION_GRANTED per requested name.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            // The permission request went out as an activity of the system's; the next is the app's.
            shadowOf(splash).getNextStartedActivity();
            // The next start follows a reply that arrives off the main thread, so the main looper
            // is idled, for up to 10 s, until an intent is queued.
            idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
            // getNextStartedActivity removes the intent that peekNextStartedActivity only looked
            // at.
            Activity main = launch(shadowOf(splash).getNextStartedActivity());
            System.out.println("upgrade check done; started " + main.getClass().getName());

            View root = main.getWindow().getDecorView();
            printVisible(root, "");
            screenshot(root, new File("target/screenshots/main.png"));
        } finally {
            backend.stop();
        }
    }

    private static Activity launch(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the named class is not an Activity; setup runs
        // create, start, resume and visible before the instance is returned.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void printVisible(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // A view with neither id nor text prints nothing itself, but its children are still
        // visited one indent level deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                    + (text.isEmpty() ? "" : " \"" + text + "\""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printVisible(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void screenshot(View root, File file) throws Exception {
        // Exact 800 by 480 pixel specs match the bitmap below and the class's w800dp-h480dp mdpi
        // configuration.
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 480);
        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        // Real pixels come from the NATIVE graphics mode set on the class.
        root.draw(new Canvas(bitmap));
        // Creates target/screenshots under the run's working directory when it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}

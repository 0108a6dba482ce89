/*
 * Checks that QrActivity shows the public QR image for the solution provider set in the manifest.
 */
package com.quarero.carnet.vt.app.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.quarero.carnet.vt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrActivityTest {

    @Test
    public void showsQrOfTheSolutionProvider() {
        QrActivity activity = Robolectric.buildActivity(QrActivity.class).setup().get();
        // The drawable's resource id tells which QR image was chosen.
        ImageView qr = activity.findViewById(R.id.ivQr);
        // The manifest's provider D000 is not one of the qr_fyt providers.
        assertEquals(R.mipmap.qr_public, shadowOf(qr.getDrawable()).getCreatedFromResId());
    }
}

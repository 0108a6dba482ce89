/*
 * Starts TimaPlayerActivity under Robolectric with a default config and a one-entry play list,
 * sends a full back-key press, and checks that the activity is finishing.
 */
package com.quarero.lib.ijkplayer;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimaPlayerActivityTest {

    @Test
    public void backKeyClosesThePlayer() {
        TimaPlayerActivity.PlayList list = new TimaPlayerActivity.PlayList();
        list.add("file:///ad.mp4", "ad");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimaPlayerActivity.class)
                .putExtra(TimaPlayerActivity.EXT_CONFIG, TimaPlayerActivity.newConfig())
                .putExtra(TimaPlayerActivity.EXT_PLAY_LIST, list);
        // setup() takes the activity through create, start and resume, so the key events reach a
        // resumed, visible activity.
        TimaPlayerActivity activity = Robolectric.buildActivity(TimaPlayerActivity.class, intent).setup().get();

        // A complete press is sent, down then up, just as a real key would deliver it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}

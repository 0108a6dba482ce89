/*
 * Checks that the message screen shows only messages whose time window includes now, shows the
 * empty hint when there are none, and clears the stored new-message flag when it opens. Rows go
 * straight into the database through the DAO before each activity is built, so each build reads
 * exactly what the test stored.
 */
package com.quarero.carnet.vt.app.main.message;

import static com.quarero.carnet.vt.TestSupport.daysFromNow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.quarero.carnet.vt.R;
import com.quarero.carnet.vt.app.main.message.db.bean.Adinfo;
import com.quarero.carnet.vt.app.main.message.db.dao.AdinfoDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    /**
     * Builds a message-center row whose start and end lie the given number of days from now.
     * Negative values lie in the past, so (-9, -2) gives a window that closed two days ago. The
     * update date equals the start.
     */
    private static Adinfo message(String adId, String title, int startDays, int endDays) {
        Adinfo info = new Adinfo();
        info.adId = adId;
        info.title = title;
        info.describe = "";
        info.startTime = daysFromNow(startDays);
        info.endTime = daysFromNow(endDays);
        info.status = "ACTIVE";
        info.location = "MESSAGE_CENTER";
        info.updateDate = daysFromNow(startDays);
        return info;
    }

    @Test
    public void listsCurrentMessagesAndClearsNewMessageFlag() {
        AdinfoDao dao = new AdinfoDao(RuntimeEnvironment.getApplication());
        // Only an expired row exists here, so the first screen must list nothing.
        dao.addAdInfo(message("21", "Expired offer", -9, -2));
        // The flag is set before the activity starts, so the later assertion shows that opening
        // the screen resets it.
        SPUtils.getInstance("carnet").put("new_message", true);

        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_message)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_message_empty).getVisibility());
        assertFalse(SPUtils.getInstance("carnet").getBoolean("new_message"));

        // A fresh activity is built because the first one has already read the database. The new
        // row's window (-1, 5) covers now, and the expired row stays excluded, so the list holds
        // one row.
        dao.addAdInfo(message("22", "Service due", -1, 5));
        activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_message);
        assertEquals(1, list.getAdapter().getCount());
        // Asks the adapter for row 0 with no recycled view, so the title can be read without
        // depending on list layout.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Service due", ((TextView) row.findViewById(R.id.tv_message_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_message_empty).getVisibility());
    }
}

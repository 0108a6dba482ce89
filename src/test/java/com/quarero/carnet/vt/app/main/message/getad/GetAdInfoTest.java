/*
 * Fetches ads from the test backend through GetAdInfo and checks what lands in the local ad table.
 * The first case stores every returned ad, whatever its window or location, and relies on the DAO
 * queries to pick out current message-center ads and banners. The second case shows that an error
 * reply leaves stored rows untouched. Both cases wait on a side effect, either the new-message
 * flag or a log line, because the fetch finishes asynchronously.
 */
package com.quarero.carnet.vt.app.main.message.getad;

import static com.quarero.carnet.vt.TestSupport.daysFromNow;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.blankj.utilcode.util.SPUtils;
import com.quarero.carnet.stub.backend.MainServices.Ad;
import com.quarero.carnet.vt.TestSupport;
import com.quarero.carnet.vt.app.main.message.db.bean.Adinfo;
import com.quarero.carnet.vt.app.main.message.db.dao.AdinfoDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetAdInfoTest {

    /**
     * Runs the backend for each test; both the sign-in and the fetch talk to it.
     */
    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    @Test
    public void adsFetchedWithSignInTokenFillTheDatabase() throws Exception {
        // There are three ads: a current message-center ad, an expired one, and a current
        // banner-page one. Each DAO filter therefore has something to exclude.
        backend.server.mainServices.addAd(new Ad("11", "Service due", "Book your check", daysFromNow(-1), daysFromNow(5), "ACTIVE", "MESSAGE_CENTER", daysFromNow(-1)));
        backend.server.mainServices.addAd(new Ad("12", "Old news", "", daysFromNow(-9), daysFromNow(-2), "ACTIVE", "MESSAGE_CENTER", daysFromNow(-9)));
        backend.server.mainServices.addAd(new Ad("13", "Winter tyres", "", daysFromNow(-1), daysFromNow(5), "ACTIVE", "BANNER_PAGE", daysFromNow(-1)));
        Application app = RuntimeEnvironment.getApplication();
        final SPUtils sp = SPUtils.getInstance("carnet");
        // Cleared first, so seeing it turn true marks the end of the fetch.
        sp.put("new_message", false);
        // A token issued by a real sign-in, so the backend answers with the ad list.
        sp.put("token", TestSupport.signIn().token);

        new GetAdInfo(app).getAdInfo();
        TestSupport.idleUntil(() -> sp.getBoolean("new_message"));

        AdinfoDao dao = new AdinfoDao(app);
        // With all seven filters null, every row matches, so all three ads were stored, including
        // the expired and banner ones.
        assertEquals(3, dao.find(null, null, null, null, null, null, null).size());
        List<Adinfo> messages = dao.getMessageList();
        // Only ad 11 is both current and in the message center.
        assertEquals(1, messages.size());
        assertEquals("11", messages.get(0).adId);
        assertEquals("Book your check", messages.get(0).describe);
        assertEquals("Winter tyres", dao.getBanners().get(0).title);
    }

    @Test
    public void replyWithoutTheAdListKeepsStoredAds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdinfoDao dao = new AdinfoDao(app);
        Adinfo stored = new Adinfo();
        stored.adId = "11";
        stored.status = "ACTIVE";
        // A single row with only an id and a status, so the count below would detect a wipe.
        dao.addAdInfo(stored);
        // The backend answers a token it never issued with an error and no ad list.
        SPUtils.getInstance("carnet").put("token", "expired-token");

        new GetAdInfo(app).getAdInfo();
        // This path never sets the flag, so the test waits for the response log line under the tag
        // carnet instead.
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("carnet").stream().anyMatch(log -> log.msg.startsWith("getAdInfo onResponse")));

        assertEquals(1, dao.find(null, null, null, null, null, null, null).size());
    }
}

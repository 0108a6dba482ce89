/*
 * Tests the file receiver screen, which lists received files from the transfer folder and
 * downloads files a phone offers over a local link. A PhoneStub stands in for the phone: it serves
 * files from a temporary folder, offers them over the link and records the progress the unit
 * reports. The stub is reached because the faked Wi-Fi's DHCP server is the loopback address.
 * setUp clears the Wi-Fi and connection singletons, and tearDown stops both the client and the
 * stub, so every test starts unconnected. Background work is awaited by polling with waitFor,
 * which idles the main looper on each pass.
 */
package com.quarero.carnet.vt.app.main;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarero.carnet.common.util.WifiUtils;
import com.quarero.carnet.stub.phone.PhoneStub;
import com.quarero.carnet.vt.R;
import com.quarero.carnet.vt.app.main.control.ConnectClientManager;
import com.quarero.carnet.vt.app.main.control.ConnectConfig;
import com.quarero.carnet.vt.app.main.control.bean.PercentageBean;
import com.quarero.carnet.vt.app.main.utils.FileUtils;
import com.quarero.carnet.vt.app.main.utils.downloader.DownloadItem;
import com.quarero.carnet.vt.app.main.utils.downloader.DownloaderManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FileReceiverActivityTest {

    /**
     * The stub phone serves files from this folder, and the downloader test writes its targets
     * here; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder phoneFolder = new TemporaryFolder();

    /**
     * Stays null in tests that never start the stub, which is why tearDown checks it.
     */
    private PhoneStub phone;
    private File transferDir;

    @Before
    public void setUp() throws Exception {
        // The singletons keep the context of the test that made them; each test starts afresh.
        for (Class<?> c : new Class<?>[]{WifiUtils.class, ConnectClientManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The joined Wi-Fi's DHCP server (the phone) is this machine.
        joinWifi(true);
        // The screen lists and stores downloads in FileUtils.mediaPath(), so tests write and read
        // there.
        transferDir = new File(FileUtils.mediaPath());
    }

    private static void joinWifi(boolean joined) {
        // The loopback address as four bytes in network order, 127.0.0.1.
        byte[] ip = InetAddress.getLoopbackAddress().getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        if (joined) {
            dhcp.serverAddress = (ip[0] & 0xff) | (ip[1] & 0xff) << 8 | (ip[2] & 0xff) << 16 | (ip[3] & 0xff) << 24;
        }
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    @After
    public void tearDown() {
        // Stops the client so its link does not outlive the test.
        ConnectClientManager.getInstance(RuntimeEnvironment.getApplication()).stop();
        if (phone != null) phone.stop();
    }

    @Test
    public void listsTransferFolderSortedAndFiltered() throws Exception {
        // Sizes and minutes are chosen so that name, time and size each give a different order: b
        // is oldest and largest, a is newest and smallest.
        write(transferDir, "b.mp3", 3000, 1);
        write(transferDir, "a.jpg", 1536, 3);
        write(transferDir, "c.txt", 2000, 2);
        FileReceiverActivity activity = start();
        // Before any sort is chosen, the list is in name order.
        waitForNames(activity, "a.jpg", "b.mp3", "c.txt");
        ListView list = (ListView) activity.findViewById(R.id.receiver_list);
        // a.jpg has 1536 bytes, and 1536 / 1024 = 1.5 is shown as 1.50K.
        assertTrue(((FileReceiverActivity.FileItem) list.getAdapter().getItem(0)).description.endsWith(" 1.50K"));

        activity.findViewById(R.id.receiver_sort).performClick();
        activity.findViewById(R.id.sort_item_time).performClick();
        // Sorting by time puts the oldest first: b at minute 1, c at 2, a at 3.
        waitForNames(activity, "b.mp3", "c.txt", "a.jpg");
        activity.findViewById(R.id.receiver_sort).performClick();
        activity.findViewById(R.id.sort_item_size).performClick();
        // Sorting by size puts the smallest first: 1536, 2000, then 3000 bytes.
        waitForNames(activity, "a.jpg", "c.txt", "b.mp3");
        // The same key again turns the order round.
        activity.findViewById(R.id.receiver_sort).performClick();
        activity.findViewById(R.id.sort_item_size).performClick();
        waitForNames(activity, "b.mp3", "c.txt", "a.jpg");

        activity.findViewById(R.id.receiver_filter).performClick();
        activity.findViewById(R.id.filter_item_music).performClick();
        // The music filter keeps only the mp3, and the empty view stays hidden while something is
        // listed.
        waitForNames(activity, "b.mp3");
        assertEquals(View.GONE, activity.findViewById(R.id.receiver_empty_view).getVisibility());
        activity.findViewById(R.id.receiver_filter).performClick();
        activity.findViewById(R.id.filter_item_apk).performClick();
        // No apk files exist, so the list is empty and the empty view appears.
        waitForNames(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.receiver_empty_view).getVisibility());
    }

    @Test
    public void transferReceivesOfferedFilesAndReportsPercentages() throws Exception {
        // startPhone returns the stub's folder, so both files are placed where the phone serves
        // them.
        byte[] song = write(startPhone(), "song.mp3", 300000, 0);
        byte[] notes = write(phoneFolder.getRoot(), "trip notes.txt", 70000, 0);
        FileReceiverActivity activity = connect();

        // The activity downloads each offered name from the stub into the transfer folder.
        phone.offer("song.mp3", "trip notes.txt");
        waitFor(() -> done().size() == 2);
        assertArrayEquals(song, Files.readAllBytes(new File(transferDir, "song.mp3").toPath()));
        assertArrayEquals(notes, Files.readAllBytes(new File(transferDir, "trip notes.txt").toPath()));
        // The two completions are reported in the order the files were offered.
        assertTrue(done().get(0).endsWith("/song.mp3") && done().get(1).endsWith("/trip notes.txt"));
        for (PercentageBean p : phone.percentages) {
            // Each report is either -1 for a finished file or a progress value from 0 to 100.
            assertTrue(p.percentage == -1 || p.percentage >= 0 && p.percentage <= 100);
        }
        // More than the two completions shows that progress was reported along the way.
        assertTrue(phone.percentages.size() > 2);

        // A tap on the empty list refreshes it.
        activity.findViewById(R.id.receiver_empty_view).performClick();
        waitForNames(activity, "song.mp3", "trip notes.txt");
    }

    @Test
    public void withoutWifiWaitsAndConnectsOnceThePhoneAppears() throws Exception {
        joinWifi(false);
        FileReceiverActivity activity = start();
        activity.findViewById(R.id.receiver_transfer).performClick();
        // The wait lets the connect attempt run without Wi-Fi, and idling then shows the waiting
        // dialog.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        joinWifi(true);
        startPhone();
        // Nothing is clicked again, so the screen must keep trying and connect once Wi-Fi and the
        // phone are present.
        waitFor(() -> phone.isConnected());
    }

    @Test
    public void stopClosesTheLink() throws Exception {
        write(startPhone(), "notes.txt", 1000, 0);
        FileReceiverActivity activity = connect();
        // Cancel ends only the downloads: the link carries the next offer.
        phone.sendCancel();
        phone.offer("notes.txt");
        waitFor(() -> done().size() == 1);

        AlertDialog transfer = ShadowAlertDialog.getLatestAlertDialog();
        transfer.findViewById(R.id.receiver_stop_button).performClick();
        // The left button of the confirmation dialog confirms the stop.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_left).performClick();
        waitFor(() -> !phone.isConnected());
        assertFalse(transfer.isShowing());
        // The file received before the stop is listed once the link has closed.
        waitForNames(activity, "notes.txt");
    }

    @Test
    public void phoneBusyWithAnotherUnitShowsNote() throws Exception {
        startPhone();
        FileReceiverActivity activity = connect();

        phone.sendException(-5, "busy");
        // The busy answer must drop the link on both the stub side and the client side.
        waitFor(() -> !phone.isConnected() && !ConnectConfig.isClientConnected);
        // The sleep and idle let any delayed note be posted before the latest dialog is read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(note.isShowing());
        // The drop that follows the app's own stop adds no "connection lost" note.
        assertEquals(activity.getString(R.string.mobile_has_connected_with_other),
                ((TextView) note.findViewById(R.id.tv_dialog_message)).getText().toString());
    }

    @Test
    public void editModeSelectsAndDeletesFiles() throws Exception {
        write(transferDir, "a.txt", 10, 1);
        write(transferDir, "b.txt", 10, 2);
        write(transferDir, "c.txt", 10, 3);
        FileReceiverActivity activity = start();
        waitForNames(activity, "a.txt", "b.txt", "c.txt");

        activity.findViewById(R.id.receiver_edit).performClick();
        ((ListView) activity.findViewById(R.id.receiver_list)).performItemClick(null, 1, 0);
        // The counter is formatted with one file selected out of three.
        assertEquals(activity.getString(R.string.files_selected, 1, 3),
                ((TextView) activity.findViewById(R.id.receiver_select_all_text)).getText().toString());
        activity.findViewById(R.id.receiver_delete).performClick();
        // The left button confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_left).performClick();

        waitForNames(activity, "a.txt", "c.txt");
        assertFalse(new File(transferDir, "b.txt").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.receiver_bottom_bar).getVisibility());
    }

    @Test
    public void leavingTheScreenClosesTheLink() throws Exception {
        startPhone();
        ActivityController<FileReceiverActivity> controller = Robolectric.buildActivity(FileReceiverActivity.class).setup();
        controller.get().findViewById(R.id.receiver_transfer).performClick();
        waitFor(() -> phone.isConnected());
        // Destroying the activity alone must close the link, without the stop button.
        controller.destroy();
        waitFor(() -> !phone.isConnected());
    }

    @Test
    public void queuedDownloadStartsWhenTheRunningOneEndsJustBeforeTheSchedulerWaits() throws Exception {
        // The first download hangs on a server that never answers, until the scheduler has found
        // the limit reached; the server then goes away, so the download ends before the wait.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
        // The test expects this manager to run one download at a time, so the second item stays
        // queued while the first hangs.
        DownloaderManager manager = DownloaderManager.create(1);
        DownloadItem second = DownloadItem.create("second", url + "b", new File(phoneFolder.getRoot(), "b").getPath(), null);
        manager.addAll(asList(DownloadItem.create("first", url + "a", new File(phoneFolder.getRoot(), "a").getPath(), null), second));
        PrintStream log = ShadowLog.stream;
        // ShadowLog writes on the thread that logs, so blocking in println holds the scheduler at
        // its limit message until the first download has ended.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                // Acts only on the first limit message, since the socket is already closed
                // afterwards.
                if (line.contains("Max Downloading reached") && !silent.isClosed()) {
                    try {
                        silent.close();
                        // Closing the socket makes the first download fail; the loop waits up to
                        // 750 × 20 ms for it to leave the manager.
                        for (int i = 0; i < 750 && manager.findItem("first") != null; i++) Thread.sleep(20);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
        try {
            manager.start();
            // The second download can reach ERROR only if it was started after the first ended,
            // since the server is gone by then.
            waitFor(() -> second.status == DownloadItem.STATUS.ERROR);
        } finally {
            // Restores the log stream even when the wait times out, so later tests log normally.
            ShadowLog.stream = log;
            manager.stop();
        }
    }

    /**
     * Starts a fresh stub on the temporary folder and returns that folder for writing the files it
     * will serve.
     */
    private File startPhone() throws Exception {
        phone = new PhoneStub(phoneFolder.getRoot());
        phone.start();
        return phoneFolder.getRoot();
    }

    /**
     * Requires a running stub: opens the screen, taps transfer and waits until the stub sees the
     * connection.
     */
    private FileReceiverActivity connect() throws Exception {
        FileReceiverActivity activity = start();
        activity.findViewById(R.id.receiver_transfer).performClick();
        waitFor(() -> phone.isConnected());
        return activity;
    }

    /** The URLs the phone was told are complete (percentage -1). */
    private List<String> done() {
        List<String> files = new ArrayList<>();
        for (PercentageBean p : phone.percentages) {
            if (p.percentage == -1) files.add(p.file);
        }
        return files;
    }

    private static FileReceiverActivity start() {
        return Robolectric.buildActivity(FileReceiverActivity.class).setup().get();
    }

    /**
     * The Random is seeded with the size, so the content is the same on every run; the modified
     * time is a fixed base plus minute × 60000 ms, so minute 2 is two minutes after the base.
     */
    private static byte[] write(File dir, String name, int size, int minute) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        file.setLastModified(1500000000000L + minute * 60000L);
        return data;
    }

    /**
     * Matches the exact names in order; with no names given, it waits for an empty list.
     */
    private static void waitForNames(FileReceiverActivity activity, String... names) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.receiver_list);
        waitFor(() -> {
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                shown.add(((FileReceiverActivity.FileItem) list.getAdapter().getItem(i)).name);
            }
            return shown.equals(asList(names));
        });
    }

    /**
     * Polls up to 750 times with 20 ms between, about 15 s, idling the main looper each time so
     * posted work runs before the condition is checked.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}

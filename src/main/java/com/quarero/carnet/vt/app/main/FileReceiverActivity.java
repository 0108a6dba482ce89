/*
 * Lists the files in the directory given by FileUtils.mediaPath(). The list can be filtered by
 * extension group and sorted by name, time or size, and files can be opened, multi-selected and
 * deleted. It also receives files: clickTransfer starts the shared ConnectClientManager, and a
 * TYPE_FILE_LIST message is parsed into DownloadItems that DownloaderManager fetches. Download
 * callbacks update a modal status dialog and send progress back to the sender, throttled.
 * refreshFileList scans the directory on a new thread and holds the loading flag while it runs;
 * the sort and filter handlers change sortType, sortDesc and filterType only when no scan is
 * running. Edit mode lives in the adapter, and FileItem.selected holds each row's checked state.
 */
package com.quarero.carnet.vt.app.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quarero.carnet.common.dialog.TimaDialog;
import com.quarero.carnet.vt.R;
import com.quarero.carnet.vt.app.main.control.ConnectClientManager;
import com.quarero.carnet.vt.app.main.control.ConnectConfig;
import com.quarero.carnet.vt.app.main.control.bean.ExceptionBean;
import com.quarero.carnet.vt.app.main.control.bean.PercentageBean;
import com.quarero.carnet.vt.app.main.control.transfer.IConnectListener;
import com.quarero.carnet.vt.app.main.control.transfer.protocol.CommunicationData;
import com.quarero.carnet.vt.app.main.utils.CommunicationDataParser;
import com.quarero.carnet.vt.app.main.utils.FileUtils;
import com.quarero.carnet.vt.app.main.utils.downloader.DownloadItem;
import com.quarero.carnet.vt.app.main.utils.downloader.DownloaderManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Acts as the list's click and long-click listener, the connection listener and the download
 * listener. The connection and download callbacks post every view change through runOnUiThread, so
 * they may be called from any thread.
 */
public class FileReceiverActivity extends Activity implements AdapterView.OnItemClickListener,
				AdapterView.OnItemLongClickListener,
				IConnectListener,
				DownloaderManager.OnDownloadItemListener {

    private static final String TAG = "FileReceiverActivity";

    private static final int MODE_NORMAL = 0;
    private static final int MODE_EDIT = 1;
    private static final int MODE_SELECT = 2;

    /**
     * Values of filterType, read by fileFilter and updateFilterStatus; FILTER_ALL (0) is the
     * starting filter, and the filter is not saved between launches.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_IMAGE = 1;
    public static final int FILTER_MUSIC = 2;
    public static final int FILTER_VIDEO = 3;
    public static final int FILTER_APK = 4;
    public static final int FILTER_OTHER = 5;

    /**
     * Names are lowercased before FilenameUtils.isExtension compares them with these lists, so
     * entries must be lowercase; "Photo.JPG" becomes "photo.jpg" and counts as an image.
     */
    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "bmp", "png", "gif"};
    private static final String[] MUSIC_EXTENSIONS = {"mp3", "aac", "wav", "wma", "ogg", "amr", "ape", "flac"};
    private static final String[] VIDEO_EXTENSIONS = {"mp4", "mkv", "mov", "avi", "ts", "wmv", "rm", "rmvb", "asf", "3gp", "flv"};
    private static final String[] APK_EXTENSIONS = {"apk"};
    /**
     * Used only to keep .tmp files out of FILTER_OTHER; FILTER_ALL still lists them.
     */
    private static final String[] TEMP_EXTENSIONS = {"tmp"};


    private ListView listView;
    private ImageButton sortButton;
    private ImageButton filterButton;
    private ImageButton transferButton;
    private ImageButton helpButton;
    private View helpView;
    private View titleNormalView;
    private View titleEditView;
    private View bottomBarView;
    private View sortView;
    private View filterView;
    private View selectAllView;
    private ImageView selectAllIcon;
    private TextView selectAllText;
    private TextView filterStatusText;
    private SwipeRefreshLayout swipeRefresh;

    private FileAdapter adapter;

    /**
     * Built once by showTransferDialog and reused; transferMsgView is the text view inside it that
     * showTransferStatus writes to.
     */
    private AlertDialog transferDialog;
    private TextView transferMsgView;
    private ConnectClientManager connectManager;
    private DownloaderManager downloaderManager;

    /**
     * Kept so that showToast can cancel the previous toast before showing a new one.
     */
    private Toast toast;
    /**
     * Non-null while a note is open, so that a second note replaces its message instead of opening
     * another dialog; cleared when OK is pressed.
     */
    TimaDialog noteDialog;

    /**
     * Both are called on the worker thread of refreshFileList and read sortType, sortDesc and
     * filterType live, which is why those fields are changed only while loading is false.
     */
    private Comparator<FileItem> comparator;
    private FilenameFilter fileFilter;

    /**
     * Set on the UI thread when a scan starts and cleared on the UI thread only after its results
     * are in the adapter; while true, refreshFileList refuses to start another scan.
     */
    private boolean loading;
    /**
     * Set only by clickDelete, so the list returns to the same scroll spot after deleting; each
     * load applies it once and then resets it to 0.
     */
    private int firstVisiblePosition;
    private boolean sortDesc = false;
    /**
     * sortType and sortDesc are saved under the preference keys "sort" and "desc" whenever a sort
     * change starts a reload.
     */
    private int sortType = 0;
    private int filterType = 0;

    /**
     * Set only while null, so the status keeps showing the first file seen downloading until
     * resetTransferState clears it after that item finishes or fails.
     */
    private String currentFileName;
    /**
     * A single instance is reused for every progress report sent to the sender.
     */
    PercentageBean percentageBean = new PercentageBean();
    private long lastUpdateTime;
    /**
     * lastUpdateTime starting at 0 and lastPercentage at -1 make the first progress update after a
     * reset pass both throttle tests.
     */
    private int lastPercentage = -1;

    /**
     * Set by stopReceiver and cleared by startReceiver; onDisConnect uses it to tell a stop the
     * user asked for from a lost connection.
     */
    private boolean stopRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and callbacks are wired first, and the saved sort is read before the final
        // refreshFileList, because the first scan already sorts with sortType and sortDesc.
        setContentView(R.layout.activity_file_receiver);

        titleNormalView = findViewById(R.id.receiver_title_normal);
        titleEditView = findViewById(R.id.receiver_title_edit);
        bottomBarView = findViewById(R.id.receiver_bottom_bar);
        // The screen starts in normal mode, so the edit title stays hidden until enterEditMode
        // shows it.
        titleEditView.setVisibility(View.GONE);

        helpButton = findViewById(R.id.reciver_help);
        helpView = findViewById(R.id.reciver_help_view);

        filterStatusText = findViewById(R.id.receiver_filter_status);

        listView = findViewById(R.id.receiver_list);
        listView.setLongClickable(true);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        adapter = new FileAdapter(this);
        listView.setAdapter(adapter);

        // The empty view also serves as a retry button: tapping it reloads the directory.
        View emptyView = findViewById(R.id.receiver_empty_view);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshFileList();
            }
        });
        listView.setEmptyView(emptyView);

        swipeRefresh = findViewById(R.id.receiver_swip);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFileList();
            }
        });

        // For descending order the result of the ascending compare is negated. For names "a" and
        // "b", compareTo returns a negative number, and with sortDesc it turns positive, so "b"
        // comes first. Name order uses String.compareTo, which is case-sensitive: "Zed" sorts
        // before "apple". An unknown sortType returns 0, and since Collections.sort is stable the
        // listing order is then kept.
        comparator = new Comparator<FileItem>() {
            @Override
            public int compare(FileItem o1, FileItem o2) {
                return compareItems(o1, o2);
            }

            // sortType: 0 = name, 1 = modified time, 2 = size
            public int compareItems(FileItem o1, FileItem o2) {
                switch (sortType) {
                    case 0:
                        return o1.name.compareTo(o2.name) * (sortDesc ? -1 : 1);
                    case 1:
                        return Long.compare(o1.modifiedTime, o2.modifiedTime) * (sortDesc ? -1 : 1);
                    case 2:
                        return Long.compare(o1.size, o2.size) * (sortDesc ? -1 : 1);
                    default:
                        return 0;
                }
            }
        };

        // Decides by name alone, so directory entries are judged like files. FILTER_ALL accepts
        // every entry, and FILTER_OTHER accepts anything outside the image, music, video, apk and
        // tmp lists, including names with no extension.
        fileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                name = name.toLowerCase();
                switch (filterType) {
                    case FILTER_IMAGE:
                        return FilenameUtils.isExtension(name, IMAGE_EXTENSIONS);
                    case FILTER_VIDEO:
                        return FilenameUtils.isExtension(name, VIDEO_EXTENSIONS);
                    case FILTER_MUSIC:
                        return FilenameUtils.isExtension(name, MUSIC_EXTENSIONS);
                    case FILTER_APK:
                        return FilenameUtils.isExtension(name, APK_EXTENSIONS);
                    case FILTER_OTHER:
                        return !(FilenameUtils.isExtension(name, IMAGE_EXTENSIONS)
                                        || FilenameUtils.isExtension(name, MUSIC_EXTENSIONS)
                                        || FilenameUtils.isExtension(name, VIDEO_EXTENSIONS)
                                        || FilenameUtils.isExtension(name, APK_EXTENSIONS)
                                        || FilenameUtils.isExtension(name, TEMP_EXTENSIONS));
                    default:
                        return true;
                }
            }
        };

        // Per-activity private preferences; with no saved value the list sorts by name, ascending.
        SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
        sortType = pref.getInt("sort", 0);
        sortDesc = pref.getBoolean("desc", false);

        sortButton = findViewById(R.id.receiver_sort);
        filterButton = findViewById(R.id.receiver_filter);
        transferButton = findViewById(R.id.receiver_transfer);
        sortView = findViewById(R.id.sort_view);
        filterView = findViewById(R.id.filter_view);


        // The manager is a shared instance, so this activity becomes its listener here, and
        // onDestroy removes itself again.
        connectManager = ConnectClientManager.getInstance(this.getApplicationContext());
        connectManager.setConnectListener(this);
        downloaderManager = DownloaderManager.create(1);
        downloaderManager.setListener(this);

        selectAllView = findViewById(R.id.receiver_select_all_view);
        selectAllIcon = findViewById(R.id.receiver_select_all_icon);
        selectAllText = findViewById(R.id.receiver_select_all_text);

        // First scan; it also sets the filter label and the swipe-refresh spinner.
        refreshFileList();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection manager outlives this screen, so it lets go of the screen and its link
        // and downloads end with it.
        connectManager.setConnectListener(null);
        // Also sets stopRequested, so no connection-lost note is raised by the stop it starts.
        stopReceiver();
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "onConnected");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces the "starting" text in the transfer dialog with the ready-to-receive
                // note.
                showStartedNote();
            }
        });
    }

    @Override
    public void onException(final Throwable e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The error text appears only if the transfer dialog is open; otherwise
                // showTransferStatus drops it.
                showTransferStatus(String.format(getString(R.string.receiver_error_with), e.getMessage()));
            }
        });
    }

    @Override
    public void onDisConnect() {
        Log.d(TAG, "onDisConnect");
        // Downloads are stopped at once on the calling thread; the view changes wait for the UI
        // thread.
        downloaderManager.stop();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the lost-connection note only if the user did not ask for the stop.
                // stopReceiver then sets stopRequested, so further disconnect callbacks stay
                // silent until startReceiver clears it again.
                if (!stopRequested) {
                    showNoteDialog(getString(R.string.receiver_connection_lost));
                }
                stopReceiver();
                onTransferStopped();
            }
        });
    }

    @Override
    public void onReceiveMsg(CommunicationData msg) {
        Log.d(TAG, "onReceiveMsg:" + msg);
        // Null messages and types other than these three are ignored.
        if (msg != null) {
            switch (msg.type) {
                case ConnectConfig.TYPE_FILE_LIST:
                    // The parsed items are queued and the downloader is started, so a list sent
                    // while files are still downloading is added to the same queue.
                    List<DownloadItem> modelList = CommunicationDataParser.parseFileList(msg);
                    downloaderManager.addAll(modelList);
                    downloaderManager.start();
                    break;
                case ConnectConfig.TYPE_EXCEPTION:
                    ExceptionBean exceptionBean = ExceptionBean.fromJson(msg.content);
                    // fromJson can return null, in which case the message is dropped; exception
                    // codes other than -5 are only logged.
                    if (exceptionBean != null) {
                        // -5: the phone is already connected to another device
                        if (exceptionBean.code == -5) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showNoteDialog(getString(R.string.mobile_has_connected_with_other));
                                    stopReceiver();
                                    onTransferStopped();
                                }
                            });
                        }
                    }
                    break;
                case ConnectConfig.TYPE_CANCEL:
                    Log.d(TAG, "Download canceled...");
                    // A cancel from the sender stops the downloads but keeps the connection, so
                    // the dialog goes back to the ready note and stays open.
                    downloaderManager.stop();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           showStartedNote();
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public void onItemUpdate(DownloadItem downloadItem) {
        // Statuses other than DOWNLOADING and ERROR do nothing here; completion arrives through
        // onItemDownloaded.
        switch (downloadItem.status) {
            case DOWNLOADING:
                if (currentFileName == null) {
                    currentFileName = FilenameUtils.getName(downloadItem.remote);
                }
                percentageBean.file = downloadItem.remote;
                // Multiplying before dividing keeps integer precision: 3,000 of 12,000 bytes gives
                // 300,000 / 12,000 = 25. A size of 0 or less reports 0 instead of dividing by
                // zero.
                if (downloadItem.size > 0) {
                    percentageBean.percentage = (int) (downloadItem.current * 100 / downloadItem.size);
                } else {
                    percentageBean.percentage = 0;
                }

                // The local dialog is updated on every callback; only the report sent to the
                // sender is throttled.
                showTransferStatus(String.format(getString(R.string.receiver_downloading), currentFileName, percentageBean.percentage));
                // report progress to the sender at most every 500 ms and only when it changed
                long now = System.currentTimeMillis();
                if ((now - lastUpdateTime) > 500 && lastPercentage != percentageBean.percentage) {
                    connectManager.sendDownloadPercentage(percentageBean);
                    // The time and value are recorded only when a report is actually sent, so a
                    // change skipped within 500 ms is sent by the next update after the window
                    // ends.
                    lastPercentage = percentageBean.percentage;
                    lastUpdateTime = now;
                }
                break;
            case ERROR:
                // The item's error code and message are passed on to the sender, and the state is
                // reset so the next item starts fresh.
                ExceptionBean exception = new ExceptionBean(downloadItem.code, downloadItem.msg);
                connectManager.sendException(exception);
                resetTransferState();
                break;
        }
    }

    @Override
    public void onItemDownloaded(DownloadItem downloadItem) {
        percentageBean.file = downloadItem.remote;
        // The completion report bypasses the throttle and uses percentage -1, a value the
        // DOWNLOADING branch does not produce when counts and sizes are non-negative.
        percentageBean.percentage = -1;
        connectManager.sendDownloadPercentage(percentageBean);
        resetTransferState();
    }

    /**
     * Clears the per-file state, so the next item's name is captured and its first progress report
     * is sent at once; the dialog returns to the ready note.
     */
    private void resetTransferState() {
        currentFileName = null;
        lastUpdateTime = 0;
        lastPercentage = -1;
        showStartedNote();
    }

    private boolean startReceiver() {
        // Cleared before starting, so any later disconnect is treated as a lost connection until
        // the user stops.
        stopRequested = false;
        return connectManager.start();
    }

    private boolean stopReceiver() {
        // The flag is set before the connection is closed, so the disconnect that the close may
        // trigger raises no lost-connection note.
        stopRequested = true;
        connectManager.stop();
        downloaderManager.stop();
        return true;
    }

    public void clickEdit(View view) {
        // A tap that only closes an open panel is used up by that and does nothing else.
        if (!closeOpenPanels()) {
            return;
        }
        enterEditMode();
    }

    public void clickExitEdit(View view) {
        if (!closeOpenPanels()) {
            return;
        }
        exitEditMode();
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    /**
     * Closes at most one panel per call, checking filter, then sort, then help, and returns false
     * when it closed one; it returns true only when none was open.
     */
    private boolean closeOpenPanels() {
        if (isFilterPanelShown()) {
            hideFilterPanel();
            return false;
        }
        if (isSortPanelShown()) {
            hideSortPanel();
            return false;
        }
        if (isHelpShown()) {
            hideHelp();
            return false;
        }
        return true;
    }

    public void clickDelete(View view) {
        if (!closeOpenPanels()) {
            return;
        }
        // Saved so the reload after deletion scrolls back to where the user was.
        firstVisiblePosition = listView.getFirstVisiblePosition();
        // The selection is captured before the dialog opens, so the confirm button deletes exactly
        // the items checked at tap time.
        final List<FileItem> checked = adapter.getCheckedItems();
        if (checked.size() > 0) {
           new TimaDialog(this).buildDialog(getString(R.string.receiver_delete_title),
					 getString(R.string.receiver_delete_note),
					 getString(R.string.receiver_delete),
					 new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							boolean suc = true;
							for (FileItem item : checked) {
								// The &= keeps the loop going after a failure, so every checked
								// file is tried and suc ends false if any one failed.
								suc &= FileUtils.delete(item.path);
							}
							// Edit mode is left only when all deletions succeeded; either way the
							// list is reloaded from disk.
							if (suc) {
								exitEditMode();
								showToast(getString(R.string.receiver_delete_ok));
							} else {
								showToast(getString(R.string.receiver_failed));
							}
							refreshFileList();
						}
					    }, getString(R.string.receiver_cancel),
					    new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog,
									int which) {
							       dialog.dismiss();

						    }

					    }).show();
        } else {
            showToast(getString(R.string.receiver_nothing_selected));
        }
    }

    public void clickHelp(View view) {
        if (!closeOpenPanels()) {
            return;
        }
        // When help is already open, the tap is used by closeOpenPanels hiding it, so a second tap
        // on the button closes the help.
        if (isHelpShown()) {
            hideHelp();
        } else {
            showHelp();
        }
    }


    public void clickTransfer(View view) {
        if (!closeOpenPanels()) {
            return;
        }
        // The dialog opens only if connectManager.start() returns true; otherwise a failure toast
        // follows this one.
        showToast(getString(R.string.receiver_starting_receiver));
        if (startReceiver()) {
            showTransferDialog();
        } else {
            showToast(getString(R.string.receiver_start_failed));
        }
    }

    private void showTransferDialog() {
        // The dialog is built on first use and kept. It cannot be cancelled, so it closes only
        // through onTransferStopped after a stop, a disconnect or the -5 exception.
        if (transferDialog == null) {

			     View view = LayoutInflater.from(this)
								.inflate(R.layout.receiver_view, null);
			     View stopButton = view.findViewById(R.id.receiver_stop_button);
			     stopButton.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
					     showStopDialog();
				    }
			     });

			     transferMsgView = view.findViewById(R.id.receiver_msg_view);
			     transferDialog = new AlertDialog.Builder(this, R.style.ReceiverDialog)
						  .setView(view)
						  .setCancelable(false).create();
			     // A transparent window background lets the layout's own background show without
			     // the default dialog frame.
			     transferDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // The text is reset each time, because the reused dialog may still show the last message
        // of an earlier session.
        transferMsgView.setText(R.string.receiver_starting_receiver);
        transferDialog.show();
        transferButton.setImageResource(R.drawable.receiver_transfer_icon_opened);
    }

    /**
     * Asks before stopping; confirming stops the connection and downloads, closes the transfer
     * dialog and reloads the list so received files appear.
     */
    private void showStopDialog() {
       TimaDialog dialog = new TimaDialog(this).buildDialog(
					    getString(R.string.receiver_note_title),
					    getString(R.string.receiver_stop_note),
					    getString(R.string.receiver_stop),
					    new DialogInterface.OnClickListener() {
                            @Override
						public void onClick(
									    DialogInterface dialog,
									    int which) {
							     dialog.dismiss();
							     showToast(getString(R.string.receiver_stoping_file_receiver));
							     if (stopReceiver()) {
								    onTransferStopped();
								} else {

								    showToast(getString(R.string.receiver_stop_failed));
								}
						      }
					    },
					    getString(R.string.receiver_cancel),
					    new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(
									DialogInterface dialog,
									int which) {
							dialog.dismiss();
						    }
					    });
	       dialog.setCancelable(false);
             dialog.show();
    }

	/**
	 * Can be called from any thread. The text is set on the UI thread and is dropped unless the
	 * transfer dialog is open.
	 */
	private void showTransferStatus(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (transferDialog != null && transferDialog.isShowing() && transferMsgView != null) {
                    transferMsgView.setText(message);
                }
            }
        });
    }

    private void showStartedNote() {
        showTransferStatus(getString(R.string.receiver_note_started));
    }

    /**
     * Built and shown on the UI thread. While a note is open, a new message replaces its text;
     * pressing OK clears noteDialog, so the next note builds a new dialog.
     */
    private void showNoteDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (noteDialog == null) {
			       noteDialog = new TimaDialog(FileReceiverActivity.this)
						  .buildDialog(getString(R.string.receiver_note_title),
							  message,
							  getString(R.string.receiver_ok),
							  new DialogInterface.OnClickListener() {
							       @Override
							       public void onClick(DialogInterface dialog, int which) {
								      dialog.dismiss();
								      noteDialog = null;
							       }
						  });
			       noteDialog.setCancelable(false);
			       noteDialog.show();
                } else {
                    noteDialog.setMessage(message);
                }
                noteDialog.show();
            }
        });
    }

    /**
     * Resets the transfer button icon and reloads, so files received during the session appear in
     * the list.
     */
    private void onTransferStopped() {
        if (transferDialog != null) {
            transferDialog.dismiss();
        }
        transferButton.setImageResource(R.drawable.receiver_transfer_icon_closed);
        refreshFileList();
    }

    /**
     * The opened icon shows the current direction; hideSortPanel restores the matching closed
     * icon.
     */
    private void showSortPanel() {
        sortView.setVisibility(View.VISIBLE);
        sortButton.setImageResource(sortDesc
                ? R.drawable.receiver_sort_desc_icon_opened
                : R.drawable.receiver_sort_asc_icon_opened);
    }

    private boolean isSortPanelShown() {
        return sortView.getVisibility() == View.VISIBLE;
    }

    private void hideSortPanel() {
        sortView.setVisibility(View.GONE);
        sortButton.setImageResource(sortDesc
                ? R.drawable.receiver_sort_desc_icon
                : R.drawable.receiver_sort_asc_icon);
    }

    private void showFilterPanel() {
        filterView.setVisibility(View.VISIBLE);
        filterButton.setImageResource(R.drawable.receiver_filter_icon_opened);
    }

    private boolean isFilterPanelShown() {
        return filterView.getVisibility() == View.VISIBLE;
    }

    private void hideFilterPanel() {
        filterView.setVisibility(View.GONE);
        filterButton.setImageResource(R.drawable.receiver_filter_icon_closed);
    }

    private void showHelp() {
        helpView.setVisibility(View.VISIBLE);
        // Scrolls back to the top, so the help always opens at its start.
        helpView.scrollTo(0, 0);
        helpButton.setImageResource(R.drawable.receiver_help_opened);
    }

    private boolean isHelpShown() {
        return helpView.getVisibility() == View.VISIBLE;
    }

    private void hideHelp() {
        helpView.setVisibility(View.GONE);
        helpButton.setImageResource(R.drawable.receiver_help_closed);
    }

    /**
     * Handler for taps outside the sort panel; it closes the panel without changing the sort.
     */
    public void clickSortOuter(View view) {
        hideSortPanel();
    }

    public void clickFilterOuter(View view) {
        hideFilterPanel();
    }

    public void clickSortItem(View view) {
        int sort = -1;
        // The view ids map to the comparator's sortType codes: 0 is name, 1 is modified time, 2 is
        // size.
        switch (view.getId()) {
            case R.id.sort_item_name:
                sort = 0;
                break;
            case R.id.sort_item_size:
                sort = 2;
                break;
            case R.id.sort_item_time:
                sort = 1;
                break;
        }

        // A running load's worker reads sortType and sortDesc, so they are not touched until it
        // ends.
        if (loading) {
            hideSortPanel();
            return;
        }
        boolean oldDesc = sortDesc;
        int oldSort = sortType;
        // Choosing the current sort flips its direction, while choosing another keeps the
        // direction: name ascending, then a tap on name, gives name descending, and a tap on size
        // after that gives size descending.
        if (sortType == sort) {
            sortDesc = !sortDesc;
        } else {
            sortType = sort;
        }
        // The choice is saved only if the reload started. refreshFileList returns false when a
        // scan is running or there is no media path, and the old values are then restored so state
        // and list agree.
        if (refreshFileList()) {
            getPreferences(Context.MODE_PRIVATE).edit().putInt("sort", sortType).putBoolean("desc", sortDesc).apply();
        } else {
            sortType = oldSort;
            sortDesc = oldDesc;
        }
        hideSortPanel();
    }

    public void clickFilterItem(View view) {
        int filter = -1;
        // The view ids map to the FILTER_ constants that fileFilter switches on.
        switch (view.getId()) {
            case R.id.filter_item_all:
                filter = FILTER_ALL;
                break;
            case R.id.filter_item_apk:
                filter = FILTER_APK;
                break;
            case R.id.filter_item_image:
                filter = FILTER_IMAGE;
                break;
            case R.id.filter_item_music:
                filter = FILTER_MUSIC;
                break;
            case R.id.filter_item_other:
                filter = FILTER_OTHER;
                break;
            case R.id.filter_item_video:
                filter = FILTER_VIDEO;
                break;
        }

        // A running load's worker reads filterType, so it is not touched until it ends.
        if (loading) {
            hideFilterPanel();
            return;
        }
        int oldFilter = this.filterType;

        filterType = filter;
        // On a refused reload the old filter is restored; the filter is never saved to
        // preferences.
        if (!refreshFileList()) {
            filterType = oldFilter;
        }
        hideFilterPanel();
    }

    public void clickSort(View view) {
        if (!closeOpenPanels()) {
            return;
        }
        if (isSortPanelShown()) {
            hideSortPanel();
        } else {
            showSortPanel();
        }
    }

    public void clickFilter(View view) {
        if (!closeOpenPanels()) {
            return;
        }
        if (isFilterPanelShown()) {
            hideFilterPanel();
        } else {
            showFilterPanel();
        }
    }

    /**
     * Called at the start of each reload, so the label always names the filter that the scan uses.
     */
    private void updateFilterStatus() {
        switch (filterType) {
            case FILTER_ALL:
                filterStatusText.setText(R.string.receiver_all_files);
                break;
            case FILTER_IMAGE:
                filterStatusText.setText(R.string.receiver_image_files);
                break;
            case FILTER_VIDEO:
                filterStatusText.setText(R.string.receiver__video_files);
                break;
            case FILTER_APK:
                filterStatusText.setText(R.string.receiver_apk_files);
                break;
            case FILTER_MUSIC:
                filterStatusText.setText(R.string.receiver_music_files);
                break;
            case FILTER_OTHER:
                filterStatusText.setText(R.string.receiver_other_files);
                break;
        }
    }

    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancels the toast still showing before creating the new one, so quick messages
                // replace each other instead of queueing.
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(FileReceiverActivity.this, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Returns false and changes nothing when a scan is running or FileUtils.mediaPath() returns
     * null. Otherwise it clears the adapter, scans and sorts on a new thread, and fills the
     * adapter on the UI thread, returning true at once.
     */
    private boolean refreshFileList() {
        if (loading) {
            return false;
        }
        final String path = FileUtils.mediaPath();
        if (path == null) {
            return false;
        }

        updateFilterStatus();
        // setRefreshing is posted to the layout, so the spinner is set once the view is ready,
        // including during the first call from onCreate.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
        loading = true;
        adapter.clear();

        new Thread() {
            @Override
            public void run() {
                File mediaPath = new File(path);
                File[] files = mediaPath.listFiles(fileFilter);
                final List<FileItem> list = new ArrayList<>();
                // listFiles returns null if the path is not a readable directory; the list is then
                // empty and the empty view shows.
                if (files != null) {
                    for (File f : files) {
                        list.add(FileItem.fromFile(f));
                    }
                }
                // Sorting happens on the worker, before the UI thread gets the list.
                Collections.sort(list, comparator);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.addAll(list);
                        // Restores the scroll position saved by clickDelete, then resets it so
                        // later loads start at the top.
                        listView.setSelectionFromTop(firstVisiblePosition, 0);
                        firstVisiblePosition = 0;
                        swipeRefresh.post(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefresh.setRefreshing(false);
                            }
                        });
                        updateSelectionBar();
                        // Cleared last, after the adapter and selection bar are updated, so a new
                        // scan or a sort or filter change can start only after this load is fully
                        // applied.
                        loading = false;
                    }
                });
            }
        }.start();

        return true;
    }

    /**
     * Hides the bottom bar and shows the edit title. adapter.enterEditMode refreshes the rows so
     * checkboxes appear, including one checked by a long press.
     */
    private void enterEditMode() {
        titleNormalView.setVisibility(View.GONE);
        titleEditView.setVisibility(View.VISIBLE);
        bottomBarView.setVisibility(View.GONE);
        adapter.enterEditMode();
        updateSelectionBar();
    }

    private void updateSelectionBar() {
        if (adapter.isEditMode()) {
            selectAllView.setVisibility(View.VISIBLE);
            int selected = adapter.getCheckedItems().size();
            int total = adapter.getCount();
            // The select-all icon is checked only when every row is checked and the list is not
            // empty: 0 of 0 shows unchecked, 3 of 3 checked.
            if (selected == total && total > 0) {
                selectAllIcon.setImageResource(R.drawable.receiver_checked_icon);
            } else {
                selectAllIcon.setImageResource(R.drawable.receiver_unchecked_icon);
            }
            String msg = getText(R.string.files_selected).toString();
            // files_selected is a format string filled with the selected count and then the total,
            // such as 2 and 5.
            selectAllText.setText(String.format(msg, selected, total));
        } else {
            selectAllView.setVisibility(View.GONE);
        }
    }

    private void exitEditMode() {
        titleEditView.setVisibility(View.GONE);
        titleNormalView.setVisibility(View.VISIBLE);
        bottomBarView.setVisibility(View.VISIBLE);
        // Leaving edit mode unchecks every item, so a later edit session starts with nothing
        // selected.
        adapter.exitEditMode();
        selectAllView.setVisibility(View.GONE);
        updateSelectionBar();
    }

    public void clickSelectAll(View view) {
        // When all rows are checked, a tap unchecks them all; otherwise it checks all of them.
        // With an empty list, 0 equals 0 and the unchecking branch runs.
        if (adapter.getCheckedItems().size() == adapter.getCount()) {
            adapter.setAllChecked(false);
        } else {
            adapter.setAllChecked(true);
        }
        updateSelectionBar();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem item = adapter.getItem(position);
        if (item != null) {
            // In edit mode a tap toggles the row's check; otherwise FileUtils.open opens the file,
            // and a toast follows if it returns false.
            if (adapter.isEditMode()) {
                item.selected = !item.selected;
                adapter.notifyDataSetChanged();
                updateSelectionBar();
            } else {
                boolean suc = FileUtils.open(this, item.path);
                if (!suc) {
                    showToast(getString(R.string.receiver_can_not_open_file));
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode the long press returns false, so it is not consumed.
        if (adapter.isEditMode()) {
            return false;
        }
        FileItem item = adapter.getItem(position);
        if (item != null) {
            // The pressed row is checked before edit mode starts, so it shows as the first
            // selection.
            item.selected = true;
            enterEditMode();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open panel first, then leaves edit mode, and finishes the activity only
        // from normal mode.
        if (!closeOpenPanels()) {
            return;
        }
        if (adapter.isEditMode()) {
            exitEditMode();
        } else {
            finish();
        }
    }

    /**
     * Holds the FileItems shown in the list and the edit-mode flag. The resource id 0 passed to
     * ArrayAdapter is not used, because getView inflates receiver_file_item itself.
     */
    class FileAdapter extends ArrayAdapter<FileItem> {

        LayoutInflater inflater;

        public FileAdapter(@NonNull Context context) {
            super(context, 0);
            inflater = LayoutInflater.from(context);
        }

        private boolean editMode;

        /**
         * Builds a new list in display order on each call, so callers may keep it after the
         * adapter changes.
         */
        public synchronized List<FileItem> getCheckedItems() {
            List<FileItem> result = new ArrayList<>();
            int count = getCount();
            for (int i = 0; i < count; i++) {
                FileItem item = getItem(i);
                if (item != null && item.selected) {
                    result.add(item);
                }
            }
            return result;
        }

        public synchronized void enterEditMode() {
            editMode = true;
            notifyDataSetChanged();

        }

        public synchronized boolean isEditMode() {
            return editMode;
        }

        public synchronized void exitEditMode() {
            editMode = false;
            // setAllChecked also calls notifyDataSetChanged, so the checkboxes disappear without
            // an extra refresh.
            setAllChecked(false);
        }

        public synchronized void setAllChecked(boolean checked) {
            int count = getCount();
            for (int i = 0; i < count; i++) {
                FileItem item = getItem(i);
                if (item != null) {
                    item.selected = checked;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Rows are recycled through ViewHolder, so the icon and checkbox are set on every call;
         * otherwise a reused row would keep another file's state. Images and videos load a
         * thumbnail through Glide, with the type icon as placeholder and error image.
         */
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.receiver_file_item, parent, false);

                holder = new ViewHolder();
                holder.icon = view.findViewById(R.id.receiver_item_icon);
                holder.name = view.findViewById(R.id.receiver_item_name);
                holder.timeAndSize = view.findViewById(R.id.receiver_item_time_and_size);
                holder.checkbox = view.findViewById(R.id.receiver_item_checkbox);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            FileItem item = getItem(position);
            if (item == null) {
                return view;
            }

           switch (item.type){

                case FileItem.TYPE_IMAGE:
                    Glide.with(FileReceiverActivity.this)
					    .load(item.path)
					    .placeholder(R.drawable.receiver_picture_icon)
					    .error(R.drawable.receiver_picture_icon)
					    .into(holder.icon);
				   break;
                case FileItem.TYPE_MUSIC:
                    holder.icon.setImageResource(R.drawable.receiver_music_icon);
				   break;
               case FileItem.TYPE_VIDEO:
                    Glide.with(FileReceiverActivity.this)
					    .load(item.path)
					    .placeholder(R.drawable.receiver_video_icon)
					    .error(R.drawable.receiver_video_icon)
					    .into(holder.icon);
				   break;
               case FileItem.TYPE_APK:
                    holder.icon.setImageResource(R.drawable.receiver_apk_icon);
				   break;
               case FileItem.TYPE_OTHER:
                    holder.icon.setImageResource(R.drawable.receiver_other_icon);
				   break;
            }

            holder.name.setText(item.name);
            holder.timeAndSize.setText(item.description);
            if (editMode) {
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setImageResource(item.selected
                                ? R.drawable.receiver_checked_icon
                                : R.drawable.receiver_unchecked_icon);
            } else {
                holder.checkbox.setVisibility(View.GONE);
            }

            return view;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
            TextView timeAndSize;
            ImageView checkbox;
        }
    }

    /**
     * A snapshot of one file taken during the scan; its size, time and description are not updated
     * if the file changes later.
     */
    static class FileItem {

        public static final int TYPE_IMAGE = 0;
        public static final int TYPE_MUSIC = 1;
        public static final int TYPE_VIDEO = 2;
        public static final int TYPE_APK = 3;
        public static final int TYPE_OTHER = 4;

        long modifiedTime;
        String path;
        String name;
        long size;
        String description;
        int type;
        boolean selected;

        public boolean isImage() {
            return type == TYPE_IMAGE;
        }

        public boolean isVideo() {
            return type == TYPE_VIDEO;
        }

	  public boolean isMusic(){
		return type == TYPE_MUSIC;
	  }

        /**
         * Built on the scan thread. The lowercased name is checked against the image, video, music
         * and apk lists in that order, and any other name, including .tmp, gets TYPE_OTHER.
         */
        static FileItem fromFile(File file) {
            FileItem item = new FileItem();
            item.path = file.getAbsolutePath();
            item.name = file.getName();

            String name = item.name.toLowerCase();
            if (FilenameUtils.isExtension(name, IMAGE_EXTENSIONS)) {
                item.type = TYPE_IMAGE;
            } else if (FilenameUtils.isExtension(name, VIDEO_EXTENSIONS)) {
                item.type = TYPE_VIDEO;
            }else if (FilenameUtils.isExtension(name, MUSIC_EXTENSIONS)) {
                item.type = TYPE_MUSIC;
            } else if (FilenameUtils.isExtension(name, APK_EXTENSIONS)) {
                item.type = TYPE_APK;
            } else {
                item.type = TYPE_OTHER;
            }

            item.size = file.length();
            item.modifiedTime = file.lastModified();
            // The row's second line is the formatted modified date and the formatted size, joined
            // by three spaces.
            item.description = FileUtils.getFormatDate(file.lastModified()) + "   " + FileUtils.getFormatSize(file.length());

            return item;
        }
    }


}

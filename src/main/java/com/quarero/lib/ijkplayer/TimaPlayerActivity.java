/*
 * Plays a list of media items through TimaPlayerNew in a full-screen activity, driven by a
 * Parcelable Config and PlayList carried in the launching Intent. The static play helpers build
 * that Intent. onCreate reads the extras, applies every Config flag to the player, registers a
 * local broadcast receiver and starts the list's current item. Next and previous clicks, and
 * completion when auto-next is on, move the shared playList's index and pass the chosen item to
 * playItem. Other components can end the activity or swap its playlist through the stop and
 * updatePlayList broadcasts. Lifecycle and configuration callbacks are forwarded to the player
 * whenever it exists.
 */
package com.quarero.lib.ijkplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class TimaPlayerActivity extends Activity implements PlayerActionListener {

  /**
   * Extra keys written by play(...) and updatePlayList and read back in onCreate and in the
   * receiver.
   */
  public static final String EXT_CONFIG    = "config";
  public static final String EXT_PLAY_LIST = "play_list";

  /**
   * The receiver in onCreate matches these exact strings, so senders must go through stop and
   * updatePlayList, which use the same constants.
   */
  private static final String stopPlayerAction    = "om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_STOP_PLAYER";
  private static final String updatePlaylistAction  = "om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_UPDATE_PLAYLIST";

  /**
   * Stays null if construction in onCreate throws, which is why every callback checks it before
   * use.
   */
  private TimaPlayerNew player;
  /**
   * Replaced whole by an update broadcast, after which next and previous move through the new list
   * from its own currentIdx.
   */
  private PlayList playList;
  private Config config;

  @Override
  public void onBackPressed() {
    // The player gets the first chance to handle back; default handling runs only when it returns
    // false or there is no player.
    if (player == null || !player.onBackPressed()) {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consumes the back key's down event before the default key handling sees it, tracking it so
    // that its up event reaches onBackPressed.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
      event.startTracking();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // requestWindowFeature has to run before setContentView, so it comes ahead of the layout
    // setup.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tima_player);

    Intent intent = getIntent();
    config = intent.getParcelableExtra(EXT_CONFIG);
    playList = intent.getParcelableExtra(EXT_PLAY_LIST);
    // Either extra missing ends the activity with a toast before the player or receiver is
    // created.
    if (config == null || playList == null) {
      Toast.makeText(TimaPlayerActivity.this, R.string.player_url_empty, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    // A constructor failure is shown with the not_support message and the activity finishes before
    // anything else is set up.
    try {
      player = new TimaPlayerNew(this);
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(TimaPlayerActivity.this, R.string.not_support, Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    player.setActionListener(this);

    player.live(config.enableLive);

    player.volumeAndBrightness(config.enableMore);

    player.setRetryTime(config.defaultRetryTime);
    player.audio(config.enableAudio);
    player.gesture(config.enableGesture);
    player.setFullScreenOnly(config.fullScreenOnly);
    player.setShowNavIcon(config.enableNavIcon);
    player.preNext(config.enablePreNext);
    // A null or empty scaleType falls back to "fitParent", matching the Config default.
    player.setScaleType(TextUtils.isEmpty(config.scaleType) ? "fitParent" : config.scaleType);

    // With auto-next on, completion refreshes the player and plays the next item; next() wraps
    // from the last index to 0, so a one-item list replays that item.
    player.onComplete(new Runnable() {
      @Override
      public void run() {
        if (config.enableAutoNext && player != null) {
          player.refresh();
          playItem(playList.next());
        }
      }
    });

    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An update only swaps the list and does not restart playback; the new list is used at the
        // next completion or navigation.
        switch (action) {
          case stopPlayerAction: {
            finish();
            break;
          }
          case updatePlaylistAction: {
            playList = intent.getParcelableExtra(EXT_PLAY_LIST);
            break;
          }
        }
      }
    };
    IntentFilter intentFilter = new IntentFilter(stopPlayerAction);
    intentFilter.addAction(updatePlaylistAction);
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

    // current() clamps the index carried in the list into range, so an index of 7 in a 3-item list
    // plays item 2.
    playItem(playList.current());
  }

  /**
   * Clears the system UI flags on KitKat and later; older versions are left unchanged.
   */
  private void showSystemUi() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      View decorView = getWindow().getDecorView();
      int option = View.SYSTEM_UI_FLAG_VISIBLE;
      decorView.setSystemUiVisibility(option);
    }
  }
  /**
   * Sticky immersive mode: the bars reappear briefly on a swipe and hide again without the app
   * resetting the flags.
   */
  private void hideSystemUi() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      View decorView = getWindow().getDecorView();
      int option = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // 粘性沉浸模式
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // 布局延伸到状态栏下
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // 布局延伸到导航栏下
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏底部导航栏
          | View.SYSTEM_UI_FLAG_FULLSCREEN; // 隐藏statusBar
      decorView.setSystemUiVisibility(option);
    }
  }

  private void playItem(PlayItem item) {
    // An empty list makes current(), next() and previous() return null, and this ends the activity
    // instead of showing an empty player.
    if (player == null || item == null) {
      Toast.makeText(TimaPlayerActivity.this, R.string.player_url_empty, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    player.setTitle(item.title);
    player.play(item.url);
  }

  @Override
  public void onPreviousClicked() {
    if (player != null) {
      // Refreshes the player before the index moves; previous() wraps from index 0 to the last
      // item.
      player.refresh();
      PlayItem item = playList.previous();
      playItem(item);
    }
  }

  @Override
  public void onNextClicked() {
    if (player != null) {
      player.refresh();
      PlayItem item = playList.next();
      playItem(item);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (player != null)
      player.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (player != null)
      player.onResume();
  }

  private BroadcastReceiver receiver;

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

    if (player != null)
      player.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    if (player != null)
      player.onConfigurationChanged(config);

    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      hideSystemUi();
    } else {
      showSystemUi();
    }
  }

  /**
   * Playback options sent through the Intent; defaults are live off, all other enable flags on,
   * retry time 5000, scale type "fitParent" and fullScreenOnly off.
   */
  public static class Config implements Parcelable {
    public boolean enableLive       = false;
    public boolean enableAudio      = true;
    public boolean enableGesture    = true;
    public boolean enableAutoNext   = true;
    public boolean enableNavIcon    = true;
    public boolean enablePreNext    = true;
    public boolean enableMore       = true;
    public long defaultRetryTime    = 1000 * 5;
    public String scaleType         = "fitParent";
    public boolean fullScreenOnly   = false;

    public Config() { }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so a new field has to be
     * added at the same position in both.
     */
    protected Config(Parcel in) {
      enableLive = in.readByte() != 0;
      enableAudio = in.readByte() != 0;
      enableGesture = in.readByte() != 0;
      enableAutoNext = in.readByte() != 0;
      enableNavIcon = in.readByte() != 0;
      enablePreNext = in.readByte() != 0;
      enableMore = in.readByte() != 0;
      defaultRetryTime = in.readLong();
      scaleType = in.readString();
      fullScreenOnly = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeByte((byte) (enableLive ? 1 : 0));
      dest.writeByte((byte) (enableAudio ? 1 : 0));
      dest.writeByte((byte) (enableGesture ? 1 : 0));
      dest.writeByte((byte) (enableAutoNext ? 1 : 0));
      dest.writeByte((byte) (enableNavIcon ? 1 : 0));
      dest.writeByte((byte) (enablePreNext ? 1 : 0));
      dest.writeByte((byte) (enableMore ? 1 : 0));
      dest.writeLong(defaultRetryTime);
      dest.writeString(scaleType);
      dest.writeByte((byte) (fullScreenOnly ? 1 : 0));
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<Config> CREATOR = new Creator<Config>() {
      @Override
      public Config createFromParcel(Parcel in) {
        return new Config(in);
      }

      @Override
      public Config[] newArray(int size) {
        return new Config[size];
      }
    };
  }
  public static class PlayItem implements Parcelable {
    public String url;
    public String title;

    public PlayItem(String url, String title) {
      this.url = url;
      this.title = title;
    }

    protected PlayItem(Parcel in) {
      url = in.readString();
      title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(url);
      dest.writeString(title);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<PlayItem> CREATOR = new Creator<PlayItem>() {
      @Override
      public PlayItem createFromParcel(Parcel in) {
        return new PlayItem(in);
      }

      @Override
      public PlayItem[] newArray(int size) {
        return new PlayItem[size];
      }
    };
  }
  /**
   * Ordered items with a current index; all index changes are synchronized, and clear() keeps
   * currentIdx, relying on current() to clamp it later.
   */
  public static class PlayList implements Parcelable {
    protected List<PlayItem> items;
    protected int currentIdx;

    public PlayList() {
      items = new ArrayList<>();
      currentIdx = 0;
    }

    public synchronized void add(String url, String title) {
      this.items.add(new PlayItem(url, title));
    }

    public synchronized void add(PlayItem item) {
      this.items.add(item);
    }

    public synchronized void addAll(List<PlayItem> items) {
      this.items.addAll(items);
    }

    public synchronized void setCurrentIdx(int index) {
      currentIdx = index;
    }

    public synchronized void clear() {
      items.clear();
    }

    /**
     * With 3 items, index 0 becomes 2 and index 2 becomes 1; on an empty list the index becomes -1
     * and current() returns null.
     */
    private synchronized PlayItem previous() {
      int count = items.size();
      currentIdx = currentIdx <= 0 ? count - 1 : currentIdx - 1;
      return current();
    }

    /**
     * Out-of-range indexes are written back clamped, for example -1 becomes 0 and 5 with 3 items
     * becomes 2, before the item is returned.
     */
    private synchronized PlayItem current() {
      int count = items.size();
      if (count == 0) {
        return null;
      }
      if (currentIdx < 0) {
        currentIdx = 0;
      } else if (currentIdx > count -1) {
        currentIdx = count -1;
      }
      return items.get(currentIdx);
    }

    /**
     * With 3 items, index 2 becomes 0 and index 0 becomes 1; on an empty list the test against -1
     * sets the index to 0 and current() returns null.
     */
    private synchronized PlayItem next() {
      int count = items.size();
      currentIdx = currentIdx >= count -1 ? 0 : currentIdx + 1;
      return current();
    }

    /**
     * Reads the items and then the index, the same order writeToParcel uses.
     */
    protected PlayList(Parcel in) {
      items = in.createTypedArrayList(PlayItem.CREATOR);
      currentIdx = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeTypedList(items);
      dest.writeInt(currentIdx);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<PlayList> CREATOR = new Creator<PlayList>() {
      @Override
      public PlayList createFromParcel(Parcel in) {
        return new PlayList(in);
      }

      @Override
      public PlayList[] newArray(int size) {
        return new PlayList[size];
      }
    };
  }

  /**
   * Uses a default Config and wraps the single item in a new one-item PlayList.
   */
  public static void play(Activity context, final PlayItem item) {
    play(context, newConfig(), item);
  }

  public static void play(Activity context, Config config, final PlayItem item) {
    PlayList playList = new PlayList();
    playList.add(item);
    play(context, config, playList);
  }

  public static void play(Activity context, Config config, PlayList playList) {
    Intent intent = new Intent(context, TimaPlayerActivity.class);
    intent.putExtra(EXT_CONFIG, config);
    intent.putExtra(EXT_PLAY_LIST, playList);
    // Started for a result with request code 222, which the caller can match in onActivityResult.
    context.startActivityForResult(intent, 222);
  }

  /**
   * Delivered through LocalBroadcastManager, so only an instance whose receiver is registered in
   * this process receives the new list.
   */
  public static void updatePlayList(Context context, PlayList playList) {
    Intent intent = new Intent(updatePlaylistAction);
    intent.putExtra(EXT_PLAY_LIST, playList);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Asks a running instance to finish through its local broadcast receiver.
   */
  public static void stop(Context context) {
    Intent intent = new Intent(stopPlayerAction);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static Config newConfig() {
    return new Config();
  }
}

/*
 * Runs a screen-mirroring receiver behind one view. The first surface size starts the AirPlay
 * server and the native receiver, advertises each started port over DNS-SD, and builds the video
 * player that draws into the view's SurfaceView. Video and audio packets from the native callbacks
 * go straight to the players. Notifications, player state and size changes are posted to
 * messageHandler and handled on its looper. Surface callbacks start, resume and stop the video
 * player, while the lifecycle stop and destroy calls tear down servers and players on the
 * background thread.
 */
package com.quarero.carnet.mr.i.p;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;
import com.apple.dnssd.TXTRecord;
import com.quarero.carnet.mr.i.b.NalPacket;
import com.quarero.carnet.mr.i.b.PcmPacket;
import com.quarero.carnet.mr.i.jni.WimJni;
import com.quarero.carnet.mr.i.m.AirPlayServer;
import com.quarero.carnet.mr.i.m.AudioPlayer;
import com.quarero.carnet.mr.i.m.CacheModel;
import com.quarero.carnet.mr.i.m.IAudioPlayer;
import com.quarero.carnet.mr.i.m.VideoPlayer;
import com.quarero.carnet.mr.i.util.ToastUtil;
import com.quarero.carnet.mr.i.v.IAirplayView;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Presenter tying the AirPlay server, the native mirroring receiver and the audio and video
 * players to one view. View and player work goes through messageHandler. Stop and destroy pass
 * through messageHandler, after the player work queued before them, to commandHandler on a
 * background thread.
 */
public class AirplayPresenter implements IAirplayPresenter {
    /**
     * Codes 1 to 8 are handled on messageHandler's looper; codes 11 to 13 select the work done in
     * CommandCallback.
     */
    private static final int MSG_PLAYER_STATE = 1;
    private static final int MSG_START_PLAYER = 2;
    private static final int MSG_RESUME_PLAYER = 3;
    private static final int MSG_STOP_PLAYER = 4;
    private static final int MSG_CHANGE_SIZE = 5;
    private static final int MSG_FULL_SCREEN = 6;
    private static final int MSG_WIM_NOTIFY = 7;
    private static final int MSG_AUDIO_FLUSH = 8;

    private static final int MSG_START_SERVER = 11;
    private static final int MSG_STOP_SERVER = 12;
    private static final int MSG_DESTROY = 13;

    private static final String LOG_TAG = "wcs";

    /**
     * Threads waiting on this monitor are woken on every surface change, and when a requested
     * resize already matches the surface.
     */
    public Object mSurfaceLock = new Object();
    /**
     * Tells the first surfaceChanged, which builds and starts the player, from later ones, which
     * only restart it.
     */
    private boolean firstSurfaceChange = true;
    /**
     * Read by adjustSurfaceSize: when true the surface takes the cached local size instead of
     * being fitted into its parent.
     */
    private Boolean fullScreen = false;

    private WimJni wimJni;
    private VideoPlayer videoPlayer;
    private IAudioPlayer audioPlayer;
    private CacheModel cacheModel;
    private IAirplayView view;
    private Context context;
    private AirPlayServer airPlayServer;
    private ServiceRegistrar airPlayRegistrar;
    private ServiceRegistrar raopRegistrar;
    private SurfaceView surfaceView;
    private Handler commandHandler;
    private Handler messageHandler;
    private HandlerThread handlerThread;

    public AirplayPresenter(IAirplayView view) {
        Log.i(LOG_TAG, "J presenter create ");

        this.view = view;
        this.context = view.getContext();
        this.surfaceView = view.getSurfaceView();

        cacheModel = CacheModel.getInstance(context);
        // The audio player starts at construction, apart from any surface; only stopServers stops
        // it.
        audioPlayer = new AudioPlayer();
        audioPlayer.start();


        // This thread serves commandHandler and lives until MSG_DESTROY calls quitSafely.
        handlerThread = new HandlerThread("AirplayHandler");
        handlerThread.start();

        commandHandler = new Handler(handlerThread.getLooper(), new CommandCallback());

        // The no-argument Handler binds to the looper of the constructing thread, so the view and
        // player calls below run there.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_PLAYER_STATE:
                        onPlayerStateChanged((VideoPlayer.State) msg.obj);
                        break;
                    case MSG_AUDIO_FLUSH:
                        flushAudio();
                        break;
                    case MSG_START_PLAYER:
                        startPlayer();
                        break;
                    case MSG_RESUME_PLAYER:
                        resumePlayer();
                        break;
                    case MSG_STOP_PLAYER:
                        stopPlayer();
                        break;
                    case MSG_CHANGE_SIZE:
                        adjustSurfaceSize(msg.arg1, msg.arg2);
                        break;
                    case MSG_FULL_SCREEN:
                        applyFullScreen((Boolean) msg.obj);
                        break;
                    case MSG_WIM_NOTIFY:
                        handleWimNotify((Integer) msg.obj);
                        break;
                    // Forwarded with the same code, which CommandCallback turns into stopServers
                    // or destroyPlayer.
                    case MSG_STOP_SERVER:
                    case MSG_DESTROY:
                        commandHandler.sendEmptyMessage(msg.what);
                        break;
                    default:
                        break;
                }
            }
        };

        // Packet callbacks feed the players on the calling thread, while flush and notify are
        // posted so they run on messageHandler's looper.
        wimJni = new WimJni(context, new WimJni.WimListener() {
            @Override
            public void onRecvVideoData(NalPacket nal) {
                videoPlayer.addPacker(nal);
            }

            @Override
            public void onRecvAudioData(PcmPacket pcm) {
                audioPlayer.addPacker(pcm);
            }

            @Override
            public void onAudioFlush() {
                Message msg = Message.obtain();
                msg.what = MSG_AUDIO_FLUSH;
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onNotify(int code) {
                Message msg = Message.obtain();
                msg.what = MSG_WIM_NOTIFY;
                msg.obj = code;
                messageHandler.sendMessage(msg);
            }
        });

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d(LOG_TAG, "J presenter doStart surfaceCreated");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d(LOG_TAG, "J presenter doStart surfaceChanged:" + width + " " + height);
                // Wakes a thread waiting for the surface to be sized.
                synchronized (mSurfaceLock) {
                    mSurfaceLock.notify();
                }

                // The first size is cached as the local size that adjustSurfaceSize uses in full
                // screen, and it triggers startPlayer; later changes only call onStart again.
                if (firstSurfaceChange) {
                    firstSurfaceChange = false;
                    cacheModel.mLocalWidth = width;
                    cacheModel.mLocalHeight = height;

                    Message msg = Message.obtain();
                    msg.what = MSG_START_PLAYER;
                    messageHandler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = MSG_RESUME_PLAYER;
                    messageHandler.sendMessage(msg);
                }

                Log.d(LOG_TAG, "J presenter doStart surfaceChanged 1");

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d(LOG_TAG, "J presenter doStart surfaceDestroyed");

                // Stops only the video player; servers keep running until stop() is called.
                Message msg = Message.obtain();
                msg.what = MSG_STOP_PLAYER;
                messageHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Asks for lasting focus on the music stream; the listener does nothing when focus changes.
     */
    public void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {

                }
            }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Starts the AirPlay server, then the native receiver. A port of 0 counts as a failed start:
     * it shows a toast and skips that service's DNS-SD registration, so stopServers later finds
     * that registrar null. Both registrations use the cached MAC string as the service name.
     */
    private void startServers() {
        Log.i(LOG_TAG, "J presenter doStart ");
        airPlayServer = new AirPlayServer();
        airPlayServer.startServer();
        int airplayPort = airPlayServer.getPort();
        if (airplayPort == 0) {
            ToastUtil.showToast(context, "Startup airplay service failed", ToastUtil.LENGTH_LONG);
        } else {
            airPlayRegistrar = new ServiceRegistrar(1, airplayPort, cacheModel.mMac);
        }

        wimJni.startServer();
        int raopPort = wimJni.getPort();
        if (raopPort == 0) {
            ToastUtil.showToast(context, "Startup raop service failed", ToastUtil.LENGTH_LONG);
        } else {
            raopRegistrar = new ServiceRegistrar(2, raopPort, cacheModel.mMac);
        }
    }

    /**
     * Runs on the background thread. airPlayServer is null when the surface never changed, so
     * startServers never ran.
     */
    private void stopServers() {
        Log.i(LOG_TAG, "J presenter doStop begin");

        wimJni.stopServer();

        if (airPlayServer != null) airPlayServer.stopServer();

        // A registrar is only created when its server started on a valid port
        if (airPlayRegistrar != null) airPlayRegistrar.release();
        if (raopRegistrar != null) raopRegistrar.release();

        if (videoPlayer != null) videoPlayer.onStop();

        if (audioPlayer != null) audioPlayer.stop();

        Log.i(LOG_TAG, "J presenter doStop end");
    }

    /**
     * A player exists only after the first surfaceChanged.
     */
    private void destroyPlayer() {
        if (videoPlayer != null) videoPlayer.onDestroy();
    }

    /**
     * Sizes the surface for a video of width x height. Example: a 1280x720 parent and a 720x1280
     * video give w=1638400 and h=518400; since h<w the width becomes 720*720/1280=405, so the
     * surface is 405x720.
     */
    private void adjustSurfaceSize(int width, int height) {
        Log.i(LOG_TAG, "J presenter onChangeWH full=" + fullScreen);

        int wantWidth = cacheModel.mLocalWidth;
        int wantHeight = cacheModel.mLocalHeight;
        if (!fullScreen) {
            wantWidth = ((FrameLayout) surfaceView.getParent()).getWidth();
            wantHeight = ((FrameLayout) surfaceView.getParent()).getHeight();

            Log.i(LOG_TAG, "J presenter onChangeWH " + wantWidth + " " + wantHeight);

            // Cross-multiplying compares aspect ratios without division: h >= w means the video is
            // at least as wide for its height as the parent, so the parent width is kept and the
            // height shrinks.
            int w = wantWidth * height;
            int h = wantHeight * width;

            // Keep the video aspect ratio inside the parent bounds
            if (h >= w) {
                wantHeight = wantWidth * height / width;
            } else {
                wantWidth = wantHeight * width / height;
            }
        }

        // An unchanged size needs no new layout, so waiters on mSurfaceLock are woken here
        // instead.
        if (surfaceView.getWidth() == wantWidth && surfaceView.getHeight() == wantHeight) {
            synchronized (mSurfaceLock) {
                mSurfaceLock.notify();
            }
        } else {
            // With this exact cached SDK level and local size, and outside full screen, the
            // surface is anchored left instead of centered.
            if (cacheModel.mLocalSDK == 17 && cacheModel.mLocalWidth == 768 && cacheModel.mLocalHeight == 883 && !fullScreen) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wantWidth, wantHeight, Gravity.LEFT);
                surfaceView.setLayoutParams(lp);
            } else {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wantWidth, wantHeight, Gravity.CENTER);
                surfaceView.setLayoutParams(lp);
            }
        }
    }

    /**
     * Only STATE_SCREEN reaches the view; other states are just logged.
     */
    private void onPlayerStateChanged(VideoPlayer.State state) {
        Log.i(LOG_TAG, "J presenter doPlayerStateChanged " + state);
        if (state == VideoPlayer.State.STATE_SCREEN) {
            view.onMrScreen();
        }
    }

    /**
     * Runs on the first surfaceChanged. Servers start before the player is built, and the listener
     * posts state and size changes back to messageHandler.
     */
    private void startPlayer() {
        Log.i(LOG_TAG, "J presenter doSurfaceChanged1");
        startServers();
        videoPlayer = new VideoPlayer(surfaceView, cacheModel, new VideoPlayer.StateListener() {
            @Override
            public void OnStateChanged(VideoPlayer.State state) {
                Message msg = Message.obtain();
                msg.what = MSG_PLAYER_STATE;
                msg.obj = state;
                messageHandler.sendMessage(msg);
            }

            @Override
            public void OnWHChanged(int width, int height) {
                // The video size is cached at once, on the listener's thread, before the resize
                // message is handled.
                Message msg = Message.obtain();
                msg.what = MSG_CHANGE_SIZE;
                msg.arg1 = width;
                msg.arg2 = height;
                cacheModel.mVideoWidth = width;
                cacheModel.mVideoHeight = height;
                messageHandler.sendMessage(msg);
            }
        });
        videoPlayer.onStart();
    }


    /**
     * Reuses the player built by startPlayer.
     */
    private void resumePlayer() {
        Log.i(LOG_TAG, "J presenter doSurfaceChanged2");
        videoPlayer.onStart();
    }

    private void stopPlayer() {
        Log.i(LOG_TAG, "J presenter doSurfaceDestroy");
        videoPlayer.onStop();
    }

    /**
     * Takes effect the next time adjustSurfaceSize runs.
     */
    private void applyFullScreen(Boolean mode) {
        Log.i(LOG_TAG, "J presenter doShowFullScreen " + mode);
        fullScreen = mode;
    }

    /**
     * Maps receiver codes to view callbacks. Code 50 also turns the video player's screen off, and
     * unknown codes are only logged.
     */
    private void handleWimNotify(Integer code) {
        Log.i(LOG_TAG, "J presenter doWimNotify " + code);
        switch (code) {
            case 30:
                view.onMrConnecting();
                break;
            case 40:
                view.onMrConnected();
                break;
            case 50:
                view.onMrDisconnected();
                videoPlayer.setStateScreenOff();
                break;
            default:
                break;
        }
    }

    private void flushAudio() {
        Log.i(LOG_TAG, "J presenter doAudioFlush ");
        audioPlayer.flush();
    }

    /**
     * create, start, resume and pause only log, because the servers start on the first surface
     * change instead.
     */
    @Override
    public void create() {
        Log.i(LOG_TAG, "J presenter create \n");
    }

    @Override
    public void start() {
        Log.i(LOG_TAG, "J presenter start \n");
    }

    @Override
    public void resume() {
        Log.i(LOG_TAG, "J presenter resume \n");
    }

    @Override
    public void pause() {
        Log.i(LOG_TAG, "J presenter pause \n");
    }

    @Override
    public void stop() {
        // Stops the servers, the DNS-SD registrations and both players but leaves the background
        // thread alive, so destroy can still run afterwards.
        Log.i(LOG_TAG, "J presenter stop \n");
        Message msg = Message.obtain();
        msg.what = MSG_STOP_SERVER;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void destroy() {
        // Destroys only the video player. Once this message is handled the background thread
        // quits, and commands sent after that are not delivered.
        Log.i(LOG_TAG, "J presenter destroy \n");
        Message msg = Message.obtain();
        msg.what = MSG_DESTROY;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void setFullScreen(Boolean full) {
        // Written on the caller's thread and read at the next adjustSurfaceSize.
        fullScreen = full;
    }

    @Override
    public void setNamePrefix(String prefix) {
        // These setters only store values in the shared CacheModel; nothing in this class reads
        // them back.
        cacheModel.mNamePrefix = prefix;
    }

    @Override
    public void setResolutionMode(int mode) {
        cacheModel.mResolutionMode = mode;
    }

    @Override
    public void setVideoMode(int mode) {
        cacheModel.mVideoMode = mode;
    }

    /**
     * Holds one DNS-SD registration. Each constructor registers under the lock and release stops
     * it, so the two never overlap. A register call that throws is only printed and leaves
     * registration null, and release then does nothing.
     */
    class ServiceRegistrar implements RegisterListener {
        protected DNSSDRegistration registration = null;
        private final ReentrantLock lock = new ReentrantLock();

        /**
         * Protocol and port are passed through as given; startServers uses 1 with the AirPlay port
         * and 2 with the receiver port.
         */
        public ServiceRegistrar(int protocol, int port, String name) {
            lock.lock();
            try {
                Log.i(LOG_TAG, "register begin");
                registration = DNSSD.register(protocol, port, name, this);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }

        public ServiceRegistrar(TXTRecord record, String name, String type, String domain, String host, int port) {
            lock.lock();
            try {
                // Passes 0 for the first two arguments and gives the type, domain, host and TXT
                // record explicitly.
                registration = DNSSD.register(0, 0, name, type, domain, host, port, record, this);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }

        public void release() {
            // The field is cleared under the lock, so repeated calls stop the registration only
            // once.
            lock.lock();
            if (registration != null) {
                registration.stop();
                registration = null;
            }
            lock.unlock();
        }

        @Override
        public void serviceRegistered(DNSSDRegistration registration, int flags,
                                      final String serviceName, final String regType, final String domain) {
            // Both callbacks only log, and a failure leaves the registration in place until
            // release.
            Log.i(LOG_TAG, "Register successfully : " + serviceName);
        }

        @Override
        public void operationFailed(DNSSDService service, int errorCode) {
            Log.e(LOG_TAG, "error " + errorCode);
        }
    }

    class CommandCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_SERVER:
                    startServers();
                    break;
                case MSG_STOP_SERVER:
                    stopServers();
                    break;
                case MSG_DESTROY:
                    destroyPlayer();
                    // Destroy is the last command, so the background thread ends with it.
                    handlerThread.quitSafely();
                    break;
                default:
                    break;

            }
            return false;
        }
    }

}

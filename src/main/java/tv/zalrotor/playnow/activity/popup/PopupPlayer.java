/*
 * Manages the floating video window: a draggable overlay with a TextureView, sized from the
 * video's aspect ratio and a stored size percentage, and placed from per-orientation positions
 * saved in preferences. Call setPlayer first, then popup, which adds the window, makes the manager
 * the surface listener, registers a configuration-change receiver and installs a state listener
 * that toggles the spinner and play overlay. A short tap opens a PopupOption below the window, and
 * hideControl tears it down. close saves the position, removes the window and unregisters the
 * receiver.
 */
package tv.zalrotor.playnow.activity.popup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import tv.zalrotor.playnow.Cons;
import tv.zalrotor.playnow.R;
import tv.zalrotor.playnow.ZalrotorApp;
import tv.zalrotor.playnow.player.PlayStateListener;
import tv.zalrotor.playnow.player.PlayerManager;

public class PopupPlayer {
    /**
     * Used for windows, preferences and the receiver; the state listener and PopupOption cast it
     * to Activity.
     */
    private final Context activity;
    /**
     * Non-null only while the control strip is open; the tap check uses it so at most one strip
     * opens at a time.
     */
    private PopupOption playerControl;
    View play;
    View progress;
    private TextureView textureView;
    private BroadcastReceiver orientationReceiver;
    private WindowManager.LayoutParams params;
    private PlayerManager player;
    private RelativeLayout view;
    /**
     * Width-to-height ratio of the window, recomputed by updateScreenSize.
     */
    private float ratio;
    /**
     * Display size in pixels, refreshed by getPopupVideoSize and at each ACTION_DOWN; ACTION_MOVE
     * clamps against the value captured at the last down event.
     */
    private int[] displaySize;
    private int[] downPosition;
    /**
     * Offset of the finger from the window's top-left corner at ACTION_DOWN, so a drag keeps that
     * same point under the finger.
     */
    private int downX;
    private int downY;

    View.OnTouchListener windowOnTouchListener = new View.OnTouchListener() {
        @TargetApi(Build.VERSION_CODES.FROYO)
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downPosition = new int[]{params.x, params.y};
                    downX = (int) event.getRawX() - params.x;
                    downY = (int) event.getRawY() - params.y;
                    displaySize = new int[]{wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight()};
                    break;
                case MotionEvent.ACTION_UP:
                    // Any gesture of 125 ms or less counts as a tap, however far it moved. The
                    // window is put back where it started, undoing drift from move events, and
                    // controls open only if none are open already.
                    if (event.getEventTime() - event.getDownTime() <= 125 && playerControl == null) {
                        //No move
                        params.x = downPosition[0];
                        params.y = downPosition[1];
                        wm.updateViewLayout(view, params);
                        showControl();
                    }
                    Cons.log("windowOnTouchListener ACTION_UP");
                    break;
                case MotionEvent.ACTION_MOVE:
                    Cons.log("windowOnTouchListener ACTION_MOVE " + event.getPointerCount());
                    int diffX = (int) event.getRawX() - downX;
                    int diffY = (int) event.getRawY() - downY;
                    // Clamps the window to the display. On a 1080 px wide display with a 360 px
                    // window, x stays in 0..720; a finger at raw 900 with downX 100 gives 800,
                    // clamped to 720.
                    params.x = Math.min(Math.max(diffX, 0), displaySize[0] - params.width);
                    params.y = Math.min(Math.max(diffY, 0), displaySize[1] - params.height);
                    wm.updateViewLayout(view, params);
                    break;
            }
            return true;
        }
    };

    public PopupPlayer(Context activity) {
        this.activity = activity;
    }

    private void showControl() {
        playerControl = new PopupOption(this);
        playerControl.show();
    }

    public void hideControl() {
        if (playerControl != null) {
            playerControl.removeWindow();
            playerControl.hideList();
            playerControl = null;
        }
    }

    /**
     * setPlayer must have run, since the manager becomes the TextureView's surface listener and
     * receives the state listener. The view is added before updateScreenSize, which calls
     * updateViewLayout on it.
     */
    public void popup() {
        final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int[] size = getPopupVideoSize(wm);
        params = new WindowManager.LayoutParams(size[0], size[1], WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;

        view = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.popup_player, null);
        Cons.log("showpopw popcup " + size[0] + " " + size[1]);

        view.setOnTouchListener(windowOnTouchListener);
        progress = view.findViewById(R.id.progressBar);
        play = view.findViewById(R.id.overlay_play);
        textureView = (TextureView) view.findViewById(R.id.texture_view);
        textureView.setSurfaceTextureListener(player);
        wm.addView(view, params);

        updateScreenSize();

        orientationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Toast.makeText(context, "Rotate", Toast.LENGTH_LONG).show();
                Cons.log("poreintation changed");
                // Fires on any configuration change. The position is saved with swapped display
                // dimensions for the snap checks, and then size and position are reapplied from
                // the preferences for the current orientation.
                saveWindowPosition(true);
                updateScreenSize();
            }
        };
        // Registered here and unregistered in close, which also clears the field so a second close
        // skips it.
        activity.registerReceiver(orientationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

        player.setPlayStateListener(new PlayStateListener() {
            @Override
            public void onStateChanged(int state) {
                Cons.log("onStateChangedv " + PlayStateListener.getText(state));
                // Buffering shows the spinner but leaves the play overlay as it was; states not
                // listed leave both views unchanged.
                switch (state) {
                    case PlayStateListener.STATE_START_PLAY:
                    case PlayStateListener.STATE_RESUME:
                        progress.setVisibility(View.GONE);
                        play.setVisibility(View.GONE);
                        break;
                    case PlayStateListener.STATE_PAUSED:
                    case PlayStateListener.STATE_STOP:
                    case PlayStateListener.STATE_ERROR:
                        progress.setVisibility(View.GONE);
                        play.setVisibility(View.VISIBLE);
                        break;
                    case PlayStateListener.STATE_BUFFERING:
                        progress.setVisibility(View.VISIBLE);
                        break;
                    case PlayStateListener.STATE_LOADING_URL:
                        progress.setVisibility(View.VISIBLE);
                        play.setVisibility(View.GONE);
                        break;
                    case PlayStateListener.STATE_INFO:
                        progress.setVisibility(View.GONE);
                        play.setVisibility(View.GONE);
                        long time = System.currentTimeMillis();
                        // When Cons.isScreenOn reports false, the manager is paused as soon as the
                        // info state arrives.
                        if (!Cons.isScreenOn(getContext())) {
                            PlayerManager manager = ZalrotorApp.getApp((Activity) getContext()).getPlayerManager();
                            manager.pause();
                        }
                        Cons.log("playstate " + (System.currentTimeMillis() - time));
                        break;
                }
            }
        });
    }

    /**
     * Stores x and y under keys for the current orientation, plus whether the window touches the
     * right or bottom edge. swap measures those edges against the display with width and height
     * exchanged.
     */
    public void saveWindowPosition(boolean swap) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        int oldWidth = swap ? wm.getDefaultDisplay().getHeight() : wm.getDefaultDisplay().getWidth();
        int oldHeight = swap ? wm.getDefaultDisplay().getWidth() : wm.getDefaultDisplay().getHeight();
        SharedPreferences pref = activity.getSharedPreferences("showPopup", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // The window counts as snapped when its far edge is within 10 px of the reference size:
        // width 1080, x 720 and width 360 give 1080 > 1070, so snapRight is true.
        boolean snapRight = oldWidth - 10 < params.x + params.width;
        boolean snapBottom = oldHeight - 10 < params.y + params.height;
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Cons.log("poupdi LANDSCAPE "+wm.getDefaultDisplay().getWidth());
        edit.putInt(landscape ? "landscape_x" : "portrait_x", params.x);
        edit.putInt(landscape ? "landscape_y" : "portrait_y", params.y);
        edit.putBoolean(landscape ? "landscape_snap_right" : "portrait_snap_right", snapRight);
        edit.putBoolean(landscape ? "landscape_snap_bottom" : "portrait_snap_bottom", snapBottom);
        edit.commit();
    }

    private int[] getPopupVideoSize(WindowManager wm) {
        // Also refreshes displaySize, which the touch listener shares.
        displaySize = new int[]{wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight()};
        int[] videoSize = null;
        if (player != null) {
            videoSize = player.getVideoSize();
        }
        // With no player, no video size, or both sides 0, a 160x90 size stands in, which gives a
        // 16:9 ratio.
        if (videoSize == null || (videoSize[0] == 0 && videoSize[1] == 0)) {
            videoSize = new int[]{160, 90};
        }
        Cons.log("videoscize " + videoSize[0] + " " + videoSize[1]);
        float videoRatio = videoSize[0] / (float) videoSize[1];

        final SharedPreferences pref = activity.getSharedPreferences("showPopup", Context.MODE_PRIVATE);
        // The long side of the window is a third of the shorter display side, scaled by the stored
        // percentage (default 100). On 1080x1920 with 200 that is 720, and a 1280x720 video gives
        // 720x405; a portrait or square video fixes the height instead.
        int size = Math.min(displaySize[0], displaySize[1]) / 3;
        int savedSize = pref.getInt("size", 100);
        size = (int) ((float) size * savedSize / 100f);
        int[] result;
        if (videoSize[0] > videoSize[1]) {
            int videoHeight = (int) (size / videoRatio);
            result = new int[]{size, videoHeight};
        } else {
            int videoWidth = (int) (size * videoRatio);
            result = new int[]{videoWidth, size};
        }
        return result;
    }

    /**
     * params must already exist, since the position is saved first. A view that is not attached
     * makes removeView throw IllegalArgumentException, which is only logged. Open controls are
     * closed last through hideControl.
     */
    public void close() {
        saveWindowPosition(false);
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        try {
            wm.removeView(view);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (orientationReceiver != null) {
            try {
                activity.unregisterReceiver(orientationReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            orientationReceiver = null;
        }
        if (playerControl != null) {
            playerControl.close();
        }
    }

    public void setPlayer(PlayerManager playerManager) {
        player = playerManager;
    }

    /**
     * The view must already be attached to the window manager. Size is recomputed first so that
     * snapped edges can be anchored using the new width and height.
     */
    public void updateScreenSize() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int[] videoSize = getPopupVideoSize(wm);
        params.width = videoSize[0];
        params.height = videoSize[1];
        ratio = (float) params.width / (float) params.height;

        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final SharedPreferences pref = activity.getSharedPreferences("showPopup", Context.MODE_PRIVATE);

        int x = pref.getInt(landscape ? "landscape_x" : "portrait_x", 0);
        int y = pref.getInt(landscape ? "landscape_y" : "portrait_y", 0);
        boolean snapRight = pref.getBoolean(landscape ? "landscape_snap_right" : "portrait_snap_right", false);
        boolean snapBottom = pref.getBoolean(landscape ? "landscape_snap_bottom" : "portrait_snap_bottom", false);
        Cons.log("laosdcat updateScreenSize " + x + " " + y + " right " + snapRight + " bottom " + snapBottom);

        // A snapped edge is placed against the current display edge instead of at the saved
        // coordinate, so a right-edge window stays on the right after the width changes.
        if (snapRight)
            params.x = wm.getDefaultDisplay().getWidth() - params.width;
        else
            params.x = x;

        if (snapBottom)
            params.y = wm.getDefaultDisplay().getHeight() - params.height;
        else
            params.y = y;
        wm.updateViewLayout(view, params);
    }

    public SurfaceTexture getSurfaceTexture() {
        return textureView.getSurfaceTexture();
    }

    public Context getContext() {
        return activity;
    }

    /**
     * Returns the y coordinate of the window's bottom edge, where PopupOption places its strip.
     */
    public int getTop() {
        Cons.log("heihgg " + params.height + " y: " + params.y);
        return params.height + params.y;
    }

    public WindowManager.LayoutParams getParams() {
        return params;
    }

    public void launchApp() {
        progress.setVisibility(View.VISIBLE);
    }
}

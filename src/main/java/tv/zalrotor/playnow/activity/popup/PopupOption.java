/*
 * Shows the popup player's controls in a full-display, translucent, non-focusable window whose
 * content is a 250x50 dp button strip, moved by padding so it sits just under the floating video
 * window. PopupPlayer builds one on a short tap and calls show() to attach it. Closing always goes
 * through PopupPlayer.hideControl, which calls removeWindow and hideList and drops its reference,
 * so each instance is used once. The buttons open the main activity, toggle play/pause, open a
 * PopupPlayList window, swap in a size picker, or stop playback and end the service. While autoOff
 * is set, the strip can also carry a screen-off notice that stays until the user acknowledges it.
 */
package tv.zalrotor.playnow.activity.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.zalrotor.playnow.Cons;
import tv.zalrotor.playnow.PlayingService;
import tv.zalrotor.playnow.R;
import tv.zalrotor.playnow.ZalrotorApp;
import tv.zalrotor.playnow.activity.main.MainActivity;
import tv.zalrotor.playnow.player.PlayStateListener;
import tv.zalrotor.playnow.player.PlayerManager;

public class PopupOption implements View.OnClickListener {
    /**
     * Request to show the screen-off notice in the next control strip; the constructor clears it
     * when it shows the notice.
     */
    public static boolean autoOff = false;
    /**
     * Set only by the list button; hideList removes that window and clears this field.
     */
    private PopupPlayList popupPlayList;
    private final int positionX;
    private final int positionY;
    private final Context context;
    private PopupPlayer player;
    private final WindowManager.LayoutParams controlParam;
    private final int height;
    private View controlView;


    /**
     * The context comes from the player, and the button handlers and updatePlaybutton cast it to
     * Activity, so construction fails unless the player was built with an Activity.
     */
    public PopupOption(PopupPlayer player) {
        this.player = player;
        this.context = player.getContext();

        // The 250 dp and 50 dp sizes are converted to pixels for the current density; at density 2
        // they become 500 and 100 px.
        final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, context.getResources().getDisplayMetrics());
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The window covers the whole display so that touches beside the strip land on controlView
        // and dismiss it; padding places the visible strip, not the window coordinates.
        controlParam = new WindowManager.LayoutParams(wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight(),
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        controlParam.gravity = Gravity.TOP | Gravity.LEFT;

        controlView = LayoutInflater.from(context).inflate(R.layout.popup_option, null);

        final SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        boolean gotit = pref.getBoolean("check_screen_off_understand", false);
        // The notice appears only when it was requested and not yet acknowledged. Clearing autoOff
        // here keeps it out of later strips even if the user never confirms.
        if (autoOff && !gotit) {
            autoOff = false;
            controlView.findViewById(R.id.message_layout).setVisibility(View.VISIBLE);
            Html.ImageGetter imageGetter = new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String source) {
                    Drawable drawable = null;
                    if (source.equals("icon")) {
                        drawable = context.getResources().getDrawable(R.drawable.hotel);
                        Cons.log("drawable.getIntrinsicHeight() " + drawable.getIntrinsicHeight());
                        // The bounds run from minus half the height to the remaining half, which
                        // centres the icon on the text baseline; a 25 px icon gets -12 to 13. Any
                        // source other than "icon" returns null.
                        drawable.setBounds(0, -drawable.getIntrinsicHeight() / 2, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() - drawable.getIntrinsicHeight() / 2);
                    }
                    return drawable;
                }
            };
            // The ico:sleepmode token in the string resource becomes an img tag, which the
            // ImageGetter above resolves to the icon.
            Spanned htmlText = Html.fromHtml(context.getString(R.string.alert_screen_off)
                    .replace("ico:sleepmode", " <img src=icon style=vertical-align: middle;>"), imageGetter, null);
            ((TextView) controlView.findViewById(R.id.message_tv)).setText(htmlText);
            controlView.findViewById(R.id.message_check).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The Handler is created inside onClick, so it uses the UI thread's looper.
                    // After 2000 ms it hides the notice and stores the acknowledgement, so the
                    // notice never shows again.
                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            controlView.findViewById(R.id.message_layout).setVisibility(View.GONE);
                            pref.edit().putBoolean("check_screen_off_understand", true).commit();
                            return false;
                        }
                    });
                    handler.sendEmptyMessageDelayed(0, 2000);

                }
            });
        }

        // The play icon is set once from the player state at construction and does not change
        // while this strip stays open.
        updatePlaybutton();

        // Centres the strip under the video window, then pulls it left if it would run past the
        // display edge. With a 500 px strip, a window at x=100 and 400 wide gives 100 + 200 - 250
        // = 50.
        int x = player.getParams().x + (player.getParams().width / 2);
        x -= width / 2;
        if (x + width > wm.getDefaultDisplay().getWidth())
            x = wm.getDefaultDisplay().getWidth() - width;
        // getTop returns the video window's bottom edge, so the strip starts just below it. It
        // moves up if it would run past the display bottom, and both coordinates are floored at 0.
        int y = player.getTop();

        if (y + height > wm.getDefaultDisplay().getHeight())
            y = wm.getDefaultDisplay().getHeight() - height;

        positionX = Math.max(0, x);
        positionY = Math.max(0, y);

        controlView.setPadding(positionX, positionY, 0, 0);

        controlView.findViewById(R.id.btn_app).setOnClickListener(this);
        controlView.findViewById(R.id.btn_play).setOnClickListener(this);
        controlView.findViewById(R.id.btn_list).setOnClickListener(this);
        controlView.findViewById(R.id.btn_size).setOnClickListener(this);
        controlView.findViewById(R.id.btn_close).setOnClickListener(this);
        setupSizeButton();
        // Buttons consume their own taps, so only touches that reach the root view, such as on the
        // transparent area, close the whole control set.
        controlView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Cons.log("ontouchcs ");
                close();
                return true;
            }
        });
    }

    /**
     * Returns a new array on each call, so PopupPlayList can change its copy without moving this
     * strip.
     */
    public int[] getPosition() {
        return new int[]{positionX, positionY};
    }

    private void setupSizeButton() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SharedPreferences pref = context.getSharedPreferences("showPopup", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                // Each size id maps to a percentage that getPopupVideoSize applies to a third of
                // the shorter display side. A child with any other id stores nothing new but still
                // closes the controls and resizes the window.
                switch (view.getId()) {
                    case R.id.size_50:
                        edit.putInt("size", 50);
                        break;
                    case R.id.size_100:
                        edit.putInt("size", 100);
                        break;
                    case R.id.size_200:
                        edit.putInt("size", 200);
                        break;
                    case R.id.size_300:
                        edit.putInt("size", 300);
                        break;
                }
                edit.commit();
                // The order matters: close the controls, store the window position while params
                // still hold the old size, then let updateScreenSize compute the new size and
                // reapply the stored position, so a window snapped to the right or bottom edge
                // stays anchored.
                PopupOption.this.close();
                // The landscape flag is passed as the swap argument, so in landscape the snap
                // checks use the display width and height swapped.
                player.saveWindowPosition(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                player.updateScreenSize();
            }
        };
        LinearLayout optionSize = (LinearLayout) controlView.findViewById(R.id.option_size);
        for (int i = 0; i < optionSize.getChildCount(); i++) {
            optionSize.getChildAt(i).setOnClickListener(listener);
        }
    }

    public void show() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(controlView, controlParam);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_app:
                Intent activityIntent = new Intent(context, MainActivity.class);
                // NEW_TASK with CLEAR_TASK starts MainActivity as the root of a fresh task and
                // discards the old one; the from extra marks a launch from the popup.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activityIntent.putExtra("from", "popup");
                context.startActivity(activityIntent);
                // launchApp only shows the video window's progress spinner.
                player.launchApp();
                this.close();
                break;
            case R.id.btn_play:
                // Toggles by the manager's live state, not by the icon chosen at construction.
                PlayerManager manager = ZalrotorApp.getApp((Activity) context).getPlayerManager();
                if (manager.isPlaying())
                    manager.pause();
                else
                    manager.resume();
                close();
                break;
            case R.id.btn_list:
                // The control strip stays open beneath the list. PopupPlayer.hideControl calls
                // hideList, which removes the list when the controls close.
                popupPlayList = new PopupPlayList(this);
                popupPlayList.show();
                break;
            // Swaps the button row for the size row inside the same window.
            case R.id.btn_size:
                controlView.findViewById(R.id.option_main).setVisibility(View.GONE);
                controlView.findViewById(R.id.option_size).setVisibility(View.VISIBLE);
                break;
            case R.id.btn_close:
                // Stops playback and closes the popup through the manager, then removes these
                // controls and turns the playing service off.
                ZalrotorApp.getApp((Activity) context).getPlayerManager().stopAndReset(false);
                ZalrotorApp.getApp((Activity) context).getPlayerManager().closePopup();
                close();
                PlayingService.serviceOff(context);
                break;
        }
    }

    /**
     * Ready, paused, complete, stop and error states get the play icon; loading, start, buffering,
     * URL loading, info and resume states get pause; any other state keeps the layout's icon.
     */
    private void updatePlaybutton() {
        PlayerManager manager = ZalrotorApp.getApp((Activity) context).getPlayerManager();
        ImageView btn = (ImageView) controlView.findViewById(R.id.btn_play);
        switch (manager.getState()) {
            case PlayStateListener.STATE_READY:
            case PlayStateListener.STATE_PAUSED:
            case PlayStateListener.STATE_COMPLETE:
            case PlayStateListener.STATE_STOP:
            case PlayStateListener.STATE_ERROR:
                btn.setImageResource(R.drawable.play);
                break;
            case PlayStateListener.STATE_LOADING:
            case PlayStateListener.STATE_START_PLAY:
            case PlayStateListener.STATE_BUFFERING:
            case PlayStateListener.STATE_LOADING_URL:
            case PlayStateListener.STATE_INFO:
            case PlayStateListener.STATE_RESUME:
                btn.setImageResource(R.drawable.pause);
        }
    }

    public void removeWindow() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.removeView(controlView);
    }

    /**
     * Goes through the player so that its playerControl reference is cleared along with this
     * window and any open list.
     */
    public void close() {
        player.hideControl();
    }

    public Context getContext() {
        return context;
    }

    public WindowManager.LayoutParams getParams() {
        return controlParam;
    }

    /**
     * Does nothing when no list is open; otherwise removes the list window and clears the
     * reference.
     */
    public void hideList() {
        if (popupPlayList != null) {
            popupPlayList.removeView();
            popupPlayList = null;
        }
    }
}

/*
 * Shows the popup's play history in a second full-display translucent window over the control
 * strip, as ViewPager pages with a circle indicator, its content padded to the strip's position.
 * It trims the history to PlayList.MAX_HISTORY entries, builds the adapter and opens on the last
 * page. Touches on its backdrop close all control windows through PopupOption.close. PopupOption
 * calls show after construction and removeView when the controls close.
 */
package tv.zalrotor.playnow.activity.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import me.relex.circleindicator.CircleIndicator;

import tv.zalrotor.playnow.Cons;
import tv.zalrotor.playnow.R;
import tv.zalrotor.playnow.ZalrotorApp;
import tv.zalrotor.playnow.activity.main.RelatedVideoPageAdapter;
import tv.zalrotor.playnow.player.PlayList;

public class PopupPlayList implements AdapterView.OnItemClickListener {

    private final Activity context;
    private final PopupOption option;
    private WindowManager.LayoutParams controlParam;
    private final View view;


    public PopupPlayList(PopupOption option) {
        this.option = option;
        // The cast requires the option's context to be an Activity; otherwise construction throws
        // ClassCastException.
        this.context = (Activity) option.getContext();

        final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, context.getResources().getDisplayMetrics());
        final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 290, context.getResources().getDisplayMetrics());

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        controlParam = new WindowManager.LayoutParams(wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight(),
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        controlParam.gravity = Gravity.TOP | Gravity.LEFT;

        view = LayoutInflater.from(context).inflate(R.layout.popup_playlist, null);

        // This is a copy from getPosition. Only the vertical offset is raised, so the 290 dp panel
        // fits: with a 1920 px display and a 580 px panel, y = 1800 becomes 1340. The value is not
        // floored at 0.
        final int[] position = option.getPosition();

        if (wm.getDefaultDisplay().getHeight() < position[1] + height)
            position[1] = wm.getDefaultDisplay().getHeight() - height;

        Cons.log("posiosons " + position[1] + " " + height);
        view.setPadding(position[0], position[1], 0, 0);
        CircleIndicator indicator = (CircleIndicator) view.findViewById(R.id.indicator);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        PlayList playList = ZalrotorApp.getApp(context).getPlayerManager().getPlayList();
        // Removes entries from the front of the history list until at most MAX_HISTORY remain,
        // changing the list the manager holds.
        while (playList.getPlayHistory().size() > PlayList.MAX_HISTORY){
            playList.getPlayHistory().remove(0);
        }
        Cons.log("plasdot "+playList.getPlayHistory().size());
        // The dots show only when there is more than one history page to swipe between.
        indicator.setVisibility(playList.getPlayHistory().size() > 1 ? View.VISIBLE : View.GONE);
        RelatedVideoPageAdapter adapter = new RelatedVideoPageAdapter(context, viewPager, true);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        // Registering the indicator's observer makes its dots follow later changes in the
        // adapter's page count.
        adapter.registerDataSetObserver(indicator.getDataSetObserver());
        viewPager.setCurrentItem(adapter.getCount() - 1);
        Cons.log("nowerro PopupPlayList setAdapter");
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                option.close();
                return true;
            }
        });
    }

    public void removeView() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.removeView(view);
    }

    public void show() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(view, controlParam);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Hands the selection to the play list, then closes the controls and this list together.
        ZalrotorApp.getApp(context).getPlayerManager().getPlayList().onItemClick(adapterView, view, i, l);
        option.close();
    }
}

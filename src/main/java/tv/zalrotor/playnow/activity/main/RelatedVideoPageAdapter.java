/*
 * Pages through the play history in a ViewPager, with each page being a ListView backed by its own
 * NextVideoAdapter created in instantiateItem. The page count and each page's list mode are read
 * from the shared PlayList. When more than one video is queued, every page shows the whole play
 * list. Row clicks from any page arrive at onItemClick, which hands them to PlayList, refreshes
 * that page, and then either hides the popup player's controls or reports user activity to the
 * main screen.
 */
package tv.zalrotor.playnow.activity.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import tv.zalrotor.playnow.Cons;
import tv.zalrotor.playnow.R;
import tv.zalrotor.playnow.ZalrotorApp;
import tv.zalrotor.playnow.player.PlayList;
import tv.zalrotor.playnow.player.PlayerManager;

public class RelatedVideoPageAdapter extends PagerAdapter implements AdapterView.OnItemClickListener {

    private final Activity activity;
    private final PlayList playList;
    private final ViewPager pager;
    private UiController controller;
    /**
     * ListViews keyed by page index, written in instantiateItem and read by getListAt.
     */
    SparseArray<ListView> listArray = new SparseArray<ListView>();
    public static int MAX_ADAPTER = 2;
    private final boolean isPopup;

    public RelatedVideoPageAdapter(Activity activity, ViewPager pager, boolean isPopup){

        this.isPopup = isPopup;
        this.pager = pager;
        this.activity = activity;

        PlayerManager playerManager = ZalrotorApp.getApp(activity).getPlayerManager();
        playList = playerManager.getPlayList();
    }

    @Override
    public int getCount() {
        Cons.log("RelatedVideoPageAdaptercs " + playList.getPlayList().size() + " " + playList.getPlayHistory().size());
        // A play list with videos but no history still gets one page; otherwise there is one page
        // per history entry, e.g. 3 entries give 3 pages, and an empty play list with empty
        // history gives 0.
        return playList.getPlayList().size()>0&&playList.getPlayHistory().size()==0?1:playList.getPlayHistory().size();
    }

    @Override
    public boolean isViewFromObject(View viewPage, Object object) {
        return viewPage == object;
    }

    @Override
    public Object instantiateItem(View pager, int pos) {

        View list = LayoutInflater.from(activity).inflate(R.layout.related_list, null);
        ListView lv = (ListView) list.findViewById(R.id.list);

        PlayerManager playerManager = ZalrotorApp.getApp(activity).getPlayerManager();
        PlayList playList = playerManager.getPlayList();

        int position = 0;
        // -1 tells NextVideoAdapter to list the whole play list, so every page shows the same
        // rows; otherwise the page index doubles as the history index.
        if (playList.getPlayList().size()>1){
            position = -1;
            Cons.log("instantiateItem1 " + position + " " + pos);
        } else {
            position = pos;
            Cons.log("instantiateItem2 " + position + " " + pos);
        }
        View progress = list.findViewById(R.id.progress);
        Cons.log("nowerro instantiateItem ");
        // Building the adapter starts loading at once, with this page's progress view shown until
        // rows arrive.
        lv.setAdapter(new NextVideoAdapter(activity, position, this.pager, progress, isPopup));

        listArray.put(pos, lv);

        lv.setOnItemClickListener(this);
        ((ViewPager) pager).addView(list);
        // The inflated root is both added to the pager and returned, matching the identity check
        // in isViewFromObject.
        return list;
    }

    public ListView getListAt(int pos) {
        return listArray.get(pos);
    }

    @Override
    public void destroyItem(View pager, int position, Object view) {
        ((ViewPager) pager).removeView((View) view);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PlayerManager playerManager = ZalrotorApp.getApp(activity).getPlayerManager();
        PlayList playList = playerManager.getPlayList();
        // PlayList decides what a click does; the refresh afterwards makes getView recompute the
        // playing marker for this page.
        playList.onItemClick(parent, view, position, id);

        ((NextVideoAdapter)parent.getAdapter()).notifyDataSetChanged();
        if (isPopup) {
            // The Handler posts to the calling thread's looper; after 400 ms it hides the popup
            // player's controls.
            Handler h = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {

                    PlayerManager playerManager = ZalrotorApp.getApp(activity).getPlayerManager();
                    playerManager.getPopupPlayer().hideControl();

                    return false;
                }
            });

            h.sendEmptyMessageDelayed(0, 400);
        } else {
            ((MainActivity)activity).getUiController().setOnUserActivity();
        }
    }

    public void setController(UiController controller) {
        this.controller = controller;
    }
}

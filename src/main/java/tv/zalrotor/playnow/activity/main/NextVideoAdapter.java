/*
 * Supplies the rows of one related-video list, bound to one history position and filled from the
 * shared PlayList held by the app's PlayerManager. The constructor calls updateData, which clears
 * the rows, shows the progress view and picks a source video. A negative position lists the whole
 * play list at once; otherwise the source video's related list is taken from PlayList's cache
 * immediately or fetched, and is passed to setupItems later. setupItems puts the source or playing
 * video first, hides the progress view and refreshes the list. getView then draws each row and
 * shows a playing marker on the row whose id matches the chosen video.
 */
package tv.zalrotor.playnow.activity.main;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import tv.zalrotor.playnow.Cons;
import tv.zalrotor.playnow.R;
import tv.zalrotor.playnow.ZalrotorApp;
import tv.zalrotor.playnow.activity.RelatedVideoResult;
import tv.zalrotor.playnow.data.VideoSnippet;
import tv.zalrotor.playnow.player.PlayList;
import tv.zalrotor.playnow.player.PlayerManager;

public class NextVideoAdapter extends BaseAdapter {

    protected final Activity activity;
    /**
     * History index this list belongs to; a negative value makes the list show the whole play list
     * instead of related videos.
     */
    protected final int position;
    /**
     * Set to null at the start of every updateData, so getCount reports zero until one of the
     * loading paths fills it.
     */
    protected ArrayList<VideoSnippet> list = new ArrayList<>();
    protected ViewPager pager;
    /**
     * Video whose related list is shown; setupItems may insert it as the first row.
     */
    private VideoSnippet previousVideo;
    protected View progress;
    private final boolean isPopup;

    /**
     * Loading starts inside the constructor, so progress must already be a real view here.
     */
    public NextVideoAdapter(Activity activity, int position, ViewPager pager, View progress, boolean isPopup) {
        this.activity = activity;
        this.position = position;
        this.pager = pager;
        this.progress = progress;
        this.isPopup = isPopup;

        updateData(false);
    }

    public ViewPager getPager() {
        return pager;
    }

    public ArrayList<VideoSnippet> getList() {
        return list;
    }

    @Override
    public void notifyDataSetChanged(){
        super.notifyDataSetChanged();
    }

    /**
     * Rebuilds the rows for this position; it finishes within the call when the rows are at hand,
     * or later when the related-list request calls back.
     */
    public void updateData(boolean useCache) {

        Cons.log("updateDatas " + previousVideo);
        Cons.log("updatepager NextVideoAdapter");

        progress.setVisibility(View.VISIBLE);

        // Clearing first makes getCount return 0 while a fetch is pending.
        list = null;

        final PlayerManager playerManager = ZalrotorApp.getApp(activity).getPlayerManager();
        final PlayList playList = playerManager.getPlayList();

        Cons.log("updatepagerc playList " + playList.getPlayList().size());

        ArrayList<VideoSnippet> skips = playList.getPlayHistory();

        // In this branch the rows are the play list itself: previousVideo becomes an empty snippet
        // and setupItems is not called.
        if (position < 0) {
            previousVideo = new VideoSnippet();
            list = playList.getPlayList();
            progress.setVisibility(View.GONE);
            notifyDataSetChanged();
        } else {
            progress.setVisibility(View.VISIBLE);
            // On the last history page, unless that entry is the "init" placeholder, and on the one
            // page of an empty history, related videos come from the video now playing rather than
            // the stored entry.
            if (skips.size() == 0 || getHistoryPosition() == skips.size()-1 && !playList.getPlayHistory().get(position).getVideoId().equals("init")){
                previousVideo = playList.getCurrentVideo();
            } else {
                Cons.log("nowerro updateData " + position);
                previousVideo = playList.getPlayHistory().get(position);
            }

            Cons.log("NextVideoAdapter  " + previousVideo.getVideoId());

            // A cached related list is applied within this call with the flag true; otherwise the
            // request's success flag is passed on when its callback fires.
            if (playList.getRelatedList(previousVideo.getVideoId()) != null) {
                setupItems(playList, playList.getRelatedList(previousVideo.getVideoId()), true);
            } else {
                playList.getRelatedList(activity, previousVideo.getVideoId(), new RelatedVideoResult() {
                    @Override
                    public void onResult(ArrayList<VideoSnippet> videoList, boolean success) {

                        setupItems(playList, videoList, success);
                    }
                });
            }

            Cons.log("ocude " + getHistoryPosition() + " " + skips.size());
        }
    }

    private void setupItems(final PlayList playList, ArrayList<VideoSnippet> videoList, boolean cache) {

        // Works on a copy, so inserting at index 0 does not change the list that PlayList holds or
        // caches.
        list = (ArrayList<VideoSnippet>) videoList.clone();

        if (previousVideo != null) {
            // A titled source video becomes row 0, so the list opens with the video the related
            // entries came from; e.g. related [A, B] from source S gives [S, A, B].
            if (!TextUtils.isEmpty(previousVideo.getTitle())) {
                list.add(0, previousVideo);
            } else if (previousVideo.getVideoId().equals("init")) {

                // move the currently playing video to the top, unless it is already there
                for (VideoSnippet vs : list) {
                    if (vs.getVideoId().equals(playList.getCurrentVideoId())) {

                        if (!list.get(0).getVideoId().equals(vs.getVideoId())) {
                            // Changing the list during a for-each works only because the loop
                            // breaks right after.
                            list.remove(vs);
                            list.add(0, vs);
                        }
                        break;
                    }
                }
            }
        }

        Cons.log("NextVideoAdapter getRelatedList " + previousVideo.getVideoId() + " cah: " + cache + " list: " + list.size());

        progress.setVisibility(View.GONE);
        notifyDataSetChanged();

        Cons.log("updateDatas 222");
    }

    @Override
    public int getCount() {
        // Zero while list is null, during loading.
        return list == null ? 0 : list.size();
    }

    @Override
    public VideoSnippet getItem(int pos) {
        Cons.log("gettitmee " + pos);
        return list == null ? null : list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        // Recycled rows are reused as they are; the layout depends on isPopup, which is fixed per
        // adapter.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(isPopup?R.layout.item_related_video_popup:R.layout.item_related_video, null);
        }

        final VideoSnippet video = getItem(pos);

        if (video == null) {
            ((TextView) view.findViewById(R.id.title)).setText("null");
        } else {
            // Thumbnails load asynchronously into the row's image; below, row 0 gets the brighter
            // title colour, marking the video setupItems placed first.
            Picasso.with(activity).load(video.getSmallThumb()).into(((ImageView) view.findViewById(R.id.image)));

            ((TextView) view.findViewById(R.id.title)).setText(video.getTitle());

            ((TextView) view.findViewById(R.id.title)).setTextColor(pos==0? 0xfff0f0f0:0xffb5b5b5);

            final PlayerManager playerManager = ZalrotorApp.getApp(activity).getPlayerManager();
            final PlayList playList = playerManager.getPlayList();

            ArrayList<VideoSnippet> skip = playList.getPlayHistory();

            String playingVideoId = "";

            // With more than one video in the play list the marker follows the current video;
            // otherwise it follows the history entry after this page's position, e.g. page 0 of
            // history [H0, H1, H2] marks the row whose id equals H1's.
            if (playList.getPlayList().size() > 1) {
                playingVideoId = playList.getCurrentVideoId();
            } else if (skip.size() > (getHistoryPosition() + 1)) {
                playingVideoId = skip.get(getHistoryPosition() + 1).getVideoId();
            }

            view.findViewById(R.id.playing).setVisibility(video.getVideoId().equals(playingVideoId) ? View.VISIBLE : View.GONE);
        }
        return view;
    }

    /**
     * Returns the position given at construction, negative for whole-play-list pages.
     */
    public int getHistoryPosition() {
        return position;
    }

}

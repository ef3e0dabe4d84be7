/*
 * Runs the main player screen: it binds the activity's views to the app-wide PlayerManager and its
 * PlayList, turns player state changes into thumbnail, spinner, overlay and icon updates, and
 * routes control taps. The constructor wires views and listeners and, when both queue and history
 * are empty, seeds playback from the saved video or from a popular-videos search. onResume
 * attaches the surface, rebuilds the related-video pager and installs the state listener that
 * drives screenState; onPaused swaps it for a plain PlayStateListener. A sleep timer (endTime plus
 * a Handler) and sleepMode dim the window, shrink the video and stop playback when time runs out.
 */
package tv.zalrotor.playnow.activity.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import com.google.firebase.auth.FirebaseAuth;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import tv.zalrotor.playnow.Cons;
import tv.zalrotor.playnow.PlayingService;
import tv.zalrotor.playnow.R;
import tv.zalrotor.playnow.ZalrotorApp;
import tv.zalrotor.playnow.activity.Favorite;
import tv.zalrotor.playnow.activity.RelatedVideoResult;
import tv.zalrotor.playnow.data.VideoSnippet;
import tv.zalrotor.playnow.player.PlayList;
import tv.zalrotor.playnow.player.PlayStateListener;
import tv.zalrotor.playnow.player.PlayerManager;
import tv.zalrotor.playnow.player.UtubeSearch;

public class UiController implements View.OnClickListener{

    /**
     * Owning activity; every findViewById here delegates to it, so ids resolve only against its
     * layout.
     */
    private final MainActivity activity;

    private final TextureView screen;
    private final ImageView image;
    private final ImageView playOverlay;
    private final SeekBar seekbar;
    private final TextView time;
    private final ProgressBar progressBar;
    private final TextView duration;
    /**
     * Dot indicator bound to viewPager in init; shown only while play history holds more than one
     * entry.
     */
    private final CircleIndicator indicator;

    private final ViewPager viewPager;

    private final Favorite favorite;

    /**
     * Shared queue from the player manager: getPlayList() holds what is queued and
     * getPlayHistory() what was played, and several checks treat both being empty as nothing
     * loaded.
     */
    private final PlayList playList;

    /**
     * App-wide player taken from ZalrotorApp, so it outlives this controller; its state listener
     * has to be set again on each onResume.
     */
    private final PlayerManager playerManager;

    /**
     * Set by setup() to the display width and a 16:9 height; they stay 0 until setup runs, and
     * updateScreenLayout fits the video into this box.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Last state passed to screenState; onPlayButtonClick reads it to choose start, resume or
     * pause.
     */
    private int state;

    /**
     * Window brightness captured when sleep mode starts and put back when it ends.
     */
    private float savedBrightness;

    /**
     * Epoch ms of the last tap or resume; STATE_COMPLETE lets the display turn off only once this
     * is more than ten minutes old.
     */
    private long lastUserActivity;


    public UiController(MainActivity activity){
        this.activity = activity;

        playerManager = ZalrotorApp.getApp(activity).getPlayerManager();

        //player
        screen = (TextureView) findViewById(R.id.player);
        // Taps on the video surface go through onClick, which sends them to onPlayButtonClick.
        screen.setOnClickListener(this);
        Cons.log("flifesycle setSurfaceTextureListener");
        image = (ImageView) findViewById(R.id.image);
        playOverlay = (ImageView) findViewById(R.id.overlay_play);
        playOverlay.setOnClickListener(this);

        seekbar = (SeekBar) findViewById(R.id.mc_progress);
        time = ((TextView) findViewById(R.id.time));
        progressBar = ((ProgressBar) findViewById(R.id.progressBar));
        duration = ((TextView) findViewById(R.id.time_duration));
        indicator =  ((CircleIndicator) findViewById(R.id.indicator));

        playList = playerManager.getPlayList();

        LinearLayout controlBar = (LinearLayout) findViewById(R.id.control_bar);

        // Every child of the control bar shares this listener; onClick tells them apart by view id
        // and ignores ids it has no case for.
        for(int i = 0;i < controlBar.getChildCount();i++){
            controlBar.getChildAt(i).setOnClickListener(this);
        }

        favorite = new Favorite(this);

        findViewById(R.id.control_play).setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // Buffering and seek-bar listeners are bound before either branch below can start loading
        // a video.
        setupMediaListener();

        Cons.log("fiowoks 1");

        // Seeds playback only when queue and history are both empty; otherwise the existing queue
        // is kept and onResume rebuilds the pager from it.
        if(playList.getPlayList().size() == 0 && playList.getPlayHistory().size() == 0) {
            Cons.log("fiowoks 2");
            VideoSnippet lastVideo = VideoSnippet.getSavedVideoSnippet(activity);
            if(lastVideo == null){
                Cons.log("fiowoks 3");
                // No saved video: the first popular result becomes the queue, the whole list is
                // stored in the related map under "init", and history gets a snippet built from
                // the same "init" key.
                new UtubeSearch(activity).getPopular(new RelatedVideoResult() {
                    @Override
                    public void onResult(ArrayList<VideoSnippet> relatedList, boolean fromCache) {
                        Cons.log("fiowoks 7");
                        playList.getPlayList().clear();
                        playList.getPlayList().add(relatedList.get(0));
                        playList.getRelatedMap().put("init",relatedList);

                        playList.getPlayHistory().add(new VideoSnippet("init"));

                        // init() runs inside the callback because it reads the current video from
                        // the queue just filled there.
                        UiController.this.init();

                        showWifiAlert();

                    }
                });
            }else{
                Cons.log("fiowoks 8");
                play(lastVideo);
                showWifiAlert();
            }
            Cons.log("fiowoks 9");
        }
        Cons.log("fiowoks 10");
    }

    /**
     * Replaces the queue with this one video, appends it to history and rebuilds info and pager
     * through init(); it does not start playback.
     */
    private void play(VideoSnippet vs){
        playList.getPlayList().clear();
        playList.getPlayList().add(vs);
        playList.getPlayHistory().add(vs);

        init();
    }


    private void hideWifiAlert(){
        if(findViewById(R.id.message_layout_wifi).getVisibility() == View.VISIBLE){
            findViewById(R.id.message_layout_wifi).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the Wi-Fi notice while the stored run count is below 10 and the user has not dismissed
     * it; e.g. a run count of 9 shows it, 10 never does.
     */
    private void showWifiAlert(){
        final SharedPreferences pref = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        int runCount = pref.getInt("stats_run_count",0);
        boolean gotit = pref.getBoolean("check_wifi_understand",false);

        if(runCount < 10 && !gotit) {
            findViewById(R.id.message_layout_wifi).setVisibility(View.VISIBLE);

            findViewById(R.id.message_wifi_check).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.message_layout_wifi).setVisibility(View.GONE);
                    // commit() writes the flag synchronously, so later calls see
                    // check_wifi_understand as true and skip the notice.
                    pref.edit().putBoolean("check_wifi_understand",true).commit();
                }
            });
        }
    }


    /**
     * Resets the time labels, loads the current thumbnail, then builds a fresh
     * RelatedVideoPageAdapter, binds the indicator to it and jumps to the last page.
     */
    private void init(){
        VideoSnippet video = playList.getCurrentVideo();

        initInfo();
        updateVideoInfo(video);

        indicator.setVisibility(playList.getPlayHistory().size() > 1?View.VISIBLE:View.GONE);

        RelatedVideoPageAdapter adapter = new RelatedVideoPageAdapter(activity, viewPager,false);
        adapter.setController(this);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);

        // The last page is also the one the STATE_START_PLAY handler refreshes and selects.
        viewPager.setCurrentItem(adapter.getCount() - 1);
        // Registering the indicator's observer keeps the dots in step with later
        // notifyDataSetChanged calls from the state listener.
        adapter.registerDataSetObserver(indicator.getDataSetObserver());
        Cons.log("nowerro init setAdapter");
    }

    /**
     * Maps a player state onto the thumbnail, play overlay, spinner and play/pause icon, and
     * records it for onPlayButtonClick; states without a case leave the views as they were.
     */
    public void screenState(int state){
        Cons.log("screenSstate " + state + " " + PlayStateListener.getText(state));
        this.state = state;

        VideoSnippet video = playList.getCurrentVideo();

        switch (state) {

            // Idle states show the play icon and overlay, matching onPlayButtonClick, which starts
            // the video from these states.
            case PlayStateListener.STATE_READY:
            case PlayStateListener.STATE_STOP:
            case PlayStateListener.STATE_ERROR:
                image.setVisibility(View.VISIBLE);
                playOverlay.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.control_play)).setImageResource(R.drawable.play);

                updateVideoInfo(video);

                break;
            // While loading, the icon already shows pause so a tap pauses; labels reset to zero
            // for the new video and the Wi-Fi notice goes away.
            case PlayStateListener.STATE_LOADING:
            case PlayStateListener.STATE_LOADING_URL:
                image.setVisibility(View.VISIBLE);
                playOverlay.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                ((ImageView)findViewById(R.id.control_play)).setImageResource(R.drawable.pause);

                initInfo();
                updateVideoInfo(video);

                if(isSleepMode()){
                    indicator.setVisibility(playList.getPlayHistory().size() > 1?View.VISIBLE:View.GONE);
                }

                hideWifiAlert();

                break;
            case PlayStateListener.STATE_START_PLAY:
            case PlayStateListener.STATE_INFO:
            case PlayStateListener.STATE_RESUME:
                image.setVisibility(View.GONE);
                playOverlay.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                ((ImageView)findViewById(R.id.control_play)).setImageResource(R.drawable.pause);

                break;
            case PlayStateListener.STATE_PAUSED:
                image.setVisibility(seekbar.getMax() == 0?View.VISIBLE:View.GONE);
                playOverlay.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                ((ImageView)findViewById(R.id.control_play)).setImageResource(R.drawable.play);
                break;
            // Buffering leaves the play/pause icon as it was.
            case PlayStateListener.STATE_BUFFERING:
                image.setVisibility(View.GONE);
                playOverlay.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case PlayStateListener.STATE_COMPLETE:

                // On completion the keep-screen-on flag is cleared only when the isSleepMode check
                // is false and more than 600000 ms have passed since setOnUserActivity; e.g. a
                // video ending twelve minutes after the last tap lets the display time out.
                if(!isSleepMode() && System.currentTimeMillis() - lastUserActivity > 600000) {
                    screen.setKeepScreenOn(false);
                }

                break;
        }
    }

    private boolean isSleepMode(){
        return findViewById(R.id.mask).getVisibility() != View.VISIBLE;
    }


    /**
     * Null video is ignored; otherwise the thumbnail loads through Picasso and the favorite
     * control is pointed at this video.
     */
    private void updateVideoInfo(VideoSnippet currentVideo){
        if(currentVideo != null){
            Picasso.with(activity)
                    .load(currentVideo.getLargeThumb())
                    .into(image);

            favorite.setCurrentVideo(currentVideo);
        }
    }

    /**
     * getHHMMSS(0,0) takes the minutes branch, so both labels read "00:00".
     */
    private void initInfo(){
        String[] timeText = getHHMMSS(0,0);

        seekbar.setProgress(0);
        time.setText(timeText[0]);
        duration.setText(timeText[1]);
    }


    /**
     * Epoch ms at which the sleep timer stops playback; 0 means no timer, and sleepMode(false,
     * ...) sets it back to 0.
     */
    private long endTime;
    // Sleep timer: refreshes the remaining minutes every minute and stops playback once endTime has passed
    private Handler timer = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A tick that finds endTime at 0 does nothing and posts nothing, which is how clearing
            // endTime ends the loop.
            if(endTime != 0) {
                // Once the deadline passes, playback stops, the screen may sleep and no further
                // tick is posted.
                if(System.currentTimeMillis() > endTime) {
                    ((TextView) findViewById(R.id.timerText)).setText("");
                    playerManager.stopAndReset(true);
                    Cons.log("onStateChanged screenState handleMessage");
                    screen.setKeepScreenOn(false);
                    endTime = 0 ;

                    PlayingService.serviceOff(activity);
                }else{
                    // Remaining minutes round up by adding 1 to the floor: 90000 ms left gives
                    // 90000 / 60000 = 1, shown as "2".
                    long remainTime = endTime - System.currentTimeMillis() ;

                    ((TextView) findViewById(R.id.timerText)).setText(String.valueOf(remainTime/(1000 * 60) + 1));
                    timer.sendEmptyMessageDelayed(0, 1000 * 60);
                    findViewById(R.id.message_sleep_quit).setVisibility(View.GONE);
                }
            }
            // The Handler is not subclassed, so returning false only falls through to its default
            // no-op handleMessage.
            return false;
        }
    });


    /**
     * Buffered amount is drawn as secondary progress in the same ms units updateProgress uses for
     * max: a 200000 ms video at 25% gives 50000.
     */
    private void setupMediaListener(){

        playerManager.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if(mp.isPlaying()){
                    Cons.log("gettdurnation 2");
                    seekbar.setSecondaryProgress(
                            (int) (mp.getDuration() * percent/100.0f));
                }
            }

        });
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            // Seeking only on release sends one seek per drag instead of one per step; progress is
            // in ms because max is the duration.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                playerManager.seekTo(seekBar.getProgress());
            }
        });
    }

    /**
     * Runs on STATE_INFO and updates only while the player reports playing, setting progress and
     * max in ms.
     */
    private void updateProgress() {
        MediaPlayer mp = playerManager.getMediaPlayer();
        if(mp.isPlaying()) {
            seekbar.setProgress(mp.getCurrentPosition());
            Cons.log("gettdurnation 1");
            seekbar.setMax(mp.getDuration());

            String[] timeText = getHHMMSS(mp.getCurrentPosition(), mp.getDuration());
            time.setText(timeText[0]);
            duration.setText(timeText[1]);
        }
    }

    /**
     * Fits the video into the screenWidth by screenHeight box keeping its ratio. Wider than 16:9
     * fills the width: 1920x800 gives 2.4, so 1080 wide becomes 1080x450. Otherwise it fills the
     * height: 4:3 at height 607 becomes 809x607.
     */
    private void updateScreenLayout(){

        int[] videoSize = playerManager.getVideoSize();

        float videoRatio = (float) videoSize[0] / (float)videoSize[1];

        Cons.log("playerlaysd video xy " + videoSize[0] + " " + videoSize[1]);

        RelativeLayout.LayoutParams playerLayoutParams = null;
        if(videoRatio > 1.7777778f){
            Cons.log("playerlaysd screen xy " + screenWidth  + " " + videoRatio + " " +( (int) (screenWidth / videoRatio)));
            playerLayoutParams = getCenterRelativeLayoutParams(screenWidth, (int)(screenWidth / videoRatio));
            Cons.log("playerlaysd 1");
        }else{
            playerLayoutParams = getCenterRelativeLayoutParams((int)(screenHeight * videoRatio), screenHeight);
            Cons.log("playerlaysd 2");
        }

        // With the sleep mask showing, the player is quartered: 1080x607 becomes 270x151.
        if(findViewById(R.id.mask).getVisibility() == View.VISIBLE){
            playerLayoutParams.width = (int) (playerLayoutParams.width / 4f);
            playerLayoutParams.height = (int) (playerLayoutParams.height / 4f);
        }
        screen.setLayoutParams(playerLayoutParams);
    }

    /**
     * New params centered in the RelativeLayout parent; any earlier rules on the view are
     * replaced.
     */
    private RelativeLayout.LayoutParams getCenterRelativeLayoutParams(int width, int height){
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        return lp;
    }




    public View findViewById(int id){
        return activity.findViewById(id);
    }

    /**
     * Height is width / 16 * 9, e.g. 1080 gives 607. Call before updateScreenLayout, which
     * otherwise sees a zero box.
     */
    public void setup(){
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        screenHeight = (int) (screenWidth / 16f * 9f);

        findViewById(R.id.holder).setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));
        image.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));
        screen.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));


    }


    /**
     * Splits both ms values into hours, minutes and seconds; duration alone chooses the format.
     * E.g. duration 3725000 and position 65000 give "00:01:05" and "01:02:05"; under an hour both
     * drop the hours.
     */
    private String[] getHHMMSS(int currentPosition, int duration){

        int durationHour = ((duration / 1000) / 60 / 60);
        int durationMin = ((duration / 1000) / 60 % 60);
        int durationSec = (duration / 1000) % 60;

        int currentHour = ((currentPosition / 1000) / 60 / 60);
        int currentMin = ((currentPosition / 1000) / 60 % 60);
        int currentSec = (currentPosition / 1000) % 60;

        if(durationHour > 0) {
            return new String[] {String.format("%02d", currentHour) + ":" + String.format("%02d", currentMin) + ":" + String.format("%02d", currentSec)  ,String.format("%02d", durationHour) + ":" + String.format("%02d", durationMin) + ":" + String.format("%02d", durationSec)};
        }else{
            return new String[] {String.format("%02d", currentMin)+ ":"+ String.format("%02d", currentSec)  , String.format("%02d", durationMin)+ ":"+ String.format("%02d", durationSec)};
        }
    }


    /**
     * Every tap first counts as user activity and hides the Wi-Fi notice and ad; the buttons then
     * do nothing while the queue is empty or no Firebase user is signed in.
     */
    @Override
    public void onClick(View v) {

        Cons.log("onclickcs " + playList.getPlayList().size() + " " + FirebaseAuth.getInstance().getCurrentUser());

        setOnUserActivity();
        hideWifiAlert();

        activity.hideNativeAd();

        if(playList.getPlayList().size() == 0){
            return;
        }
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }

        switch(v.getId()){
            // Taps on the sleep mask only count as user activity; leaving sleep mode goes through
            // onBackPressed or onResume.
            case R.id.mask:
                Cons.log("onPlayButtonClick mask");
                break;
            case R.id.player:
            case R.id.overlay_play:
            case R.id.control_play:

                onPlayButtonClick(v);
                break;
            case R.id.control_next:
                playerManager.playNext(null);
                break;
            case R.id.control_heart:
                favorite.onClick();
                break;
            case R.id.control_sleep:
                // Picker values 0 to 6: 0 is labelled five minutes and any other value is value *
                // 10 minutes, so the choices are 5, 10, 20 to 60, with 10 preselected.
                final MaterialNumberPicker numberPicker = new MaterialNumberPicker.Builder(activity)
                        .minValue(0)
                        .maxValue(6)
                        .formatter(new NumberPicker.Formatter() {
                            @Override
                            public String format(int value) {
                                if(value == 0){
                                    return getContext().getResources().getString(R.string.dialog_sleep_mode_min, 5);
                                }else {
                                    return getContext().getResources().getString(R.string.dialog_sleep_mode_min, value * 10);
                                }
                            }
                        })
                        .defaultValue(1)
                        .backgroundColor(Color.TRANSPARENT)
                        .separatorColor(Color.TRANSPARENT)
                        .textColor(Color.WHITE)
                        .textSize(20)
                        .enableFocusability(false)

                        .wrapSelectorWheel(false)
                        .build();

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.dialog_sleep_mode_title)
                        .setView(numberPicker)
                        .setNegativeButton(R.string.dialog_cancel,null)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Passing playOverlay means a non-idle, non-paused state falls to
                                // the default branch and is not paused.
                                if(!playerManager.isPlaying()){
                                    onPlayButtonClick(playOverlay);
                                }
                                if(numberPicker.getValue() == 0){
                                    endTime = System.currentTimeMillis() + (1000 * 60 * 5);
                                }else {
                                    endTime = System.currentTimeMillis() + (1000 * 60 * numberPicker.getValue() * 10);
                                }
                                // The first tick runs at once and shows the remaining minutes.
                                timer.sendEmptyMessage(0);

                                sleepMode(true,true);
                            }
                        })
                        .show();
                break;

            case R.id.control_close:

                // Close stops the player, finishes every activity in the task and turns the
                // playing service off.
                playerManager.stopAndReset(true);
                activity.finishAffinity();

                PlayingService.serviceOff(activity);

                break;
        }
    }

    /**
     * Acts on the cached state from screenState, not on a query to the player.
     */
    private void onPlayButtonClick(View v){
        Cons.log("onPlayButtonClick onStateChanged " + PlayStateListener.getText(state));

        // States 0, 6, 9 and 10 start the video, and state 3 resumes it. Any other state pauses,
        // but only from the control-bar button or a null view. Taps on the surface or the overlay
        // while playing are ignored.
        switch (state){
            case PlayStateListener.STATE_READY:
            case PlayStateListener.STATE_COMPLETE:
            case PlayStateListener.STATE_STOP:
            case PlayStateListener.STATE_ERROR:
                playerManager.startVideo();
                Cons.log("onPlayButtonClick onStateChanged startVideo");
                break;

            case PlayStateListener.STATE_PAUSED:
                playerManager.resume();
                Cons.log("onPlayButtonClick onStateChanged resume");
                break;
            default:
                if(v == null || v.getId() == R.id.control_play) {
                    playerManager.pause();
                    Cons.log("onPlayButtonClick onStateChanged pause");
                }
                break;
        }
    }


    /**
     * Entering saves the window brightness and sets 0.005, near the bottom of the 0 to 1 scale,
     * hides the controls and shows the mask; leaving restores brightness. userAction false also
     * shows the thumbnail again.
     */
    public void sleepMode(boolean sleep, boolean userAction){
        if(sleep){
            findViewById(R.id.message_sleep_quit).setVisibility(View.VISIBLE);
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            savedBrightness = params.screenBrightness;
            params.screenBrightness = 0.005f;
            activity.getWindow().setAttributes(params);
        }else{

            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.screenBrightness = savedBrightness;
            activity.getWindow().setAttributes(params);
        }

        int[] views = new int[]{R.id.control,R.id.control_bar, R.id.viewpager, R.id.indicator, R.id.fab};
        for(int i = 0;i < views.length;i++){
            findViewById(views[i]).setVisibility(sleep?View.INVISIBLE:View.VISIBLE);
        }
        findViewById(R.id.mask).setVisibility(sleep?View.VISIBLE:View.GONE);
        // The mask's listener routes its taps to onClick so they still count as user activity.
        findViewById(R.id.mask).setOnClickListener(this);


        // The quartered size depends on the mask visibility set just above, so this call has to
        // follow it.
        updateScreenLayout();

        screen.setKeepScreenOn(sleep);

        // Leaving forces the screen back on and clears endTime, so the next timer tick stops the
        // loop.
        if(!sleep){
            screen.setKeepScreenOn(true);

            endTime = 0;

            if(!userAction) {
                image.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Returns true when back was used to leave sleep mode, so the caller should skip its default
     * handling.
     */
    public boolean onBackPressed() {
        if(findViewById(R.id.mask).getVisibility() == View.VISIBLE){
            sleepMode(false,true);
            return true;
        }
        return false;
    }

    public void onResume() {
        setOnUserActivity();
        Cons.log("flifesycle onResume " + screen.isAvailable());
        // If the surface already exists its available callback will not fire again, so the
        // manager's handler is called directly with 0,0 sizes; otherwise the manager is set as
        // listener.
        if(screen.isAvailable()){
            playerManager.onSurfaceTextureAvailable(screen.getSurfaceTexture(), 0, 0);
        }else{
            screen.setSurfaceTextureListener(playerManager);
        }
        favorite.onStart();


        // Rebuilds the pager only when something is loaded; the constructor's search path calls
        // init itself once results arrive.
        if(playList.getPlayList().size() != 0 || playList.getPlayHistory().size() != 0) {
            init();


            updateScreenLayout();

        }

        Cons.log("startviss " + playList.getPlayHistory().size());


        // Each state first goes through screenState, then gets the extra pager and seek-bar work
        // below.
        playerManager.setPlayStateListener(new PlayStateListener(){
            @Override
            public void onStateChanged(int state) {
                Cons.log("onStateChanged " + PlayStateListener.getText(state));

                screenState(state);

                switch (state){
                    // On start the player is resized, the last page's list refreshed and selected,
                    // and with more than one queued video that list scrolls to the row whose id
                    // matches the current video.
                    case PlayStateListener.STATE_START_PLAY:{
                        updateScreenLayout();

                        VideoSnippet video = playList.getCurrentVideo();
                        updateVideoInfo(video);
                        Cons.log("updatepager playerMan age r");

                        int position = viewPager.getAdapter().getCount() - 1;

                        ListView listAt = ((RelatedVideoPageAdapter)viewPager.getAdapter()).getListAt(position);
                        Cons.log("listAts " + listAt);
                        if(listAt != null) {
                            ((NextVideoAdapter) listAt.getAdapter()).updateData(false);
                        }

                        viewPager.setCurrentItem(position);

                        if(playList.getPlayList().size() > 1) {
                            RelatedVideoPageAdapter adapter = ((RelatedVideoPageAdapter) viewPager.getAdapter());
                            ListView last = adapter.getListAt(adapter.getCount() - 1);
                            if (last != null) {
                                ArrayList<VideoSnippet> vsList = ((NextVideoAdapter) last.getAdapter()).getList();
                                for (int i = 0; i < vsList.size(); i++) {
                                    if (vsList.get(i).getVideoId().equals(video.getVideoId())) {
                                        last.setSelection(i);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // A new video is loading: the seek bar resets and pages are refreshed so the
                    // last page's list matches the updated queue.
                    case PlayStateListener.STATE_LOADING_URL:{
                        seekbar.setProgress(0);

                        viewPager.getAdapter().notifyDataSetChanged();
                        Cons.log("nowerro STATE_LOADING_URL notifyDataSetChanged");

                        RelatedVideoPageAdapter adapter = ((RelatedVideoPageAdapter)viewPager.getAdapter());
                        Cons.log("sidozfit " + adapter.getCount() );
                        if(adapter.getCount() - 1 >= 0){
                            ListView lista = adapter.getListAt(adapter.getCount() - 1);
                            if(lista != null){
                                ((NextVideoAdapter)lista.getAdapter()).notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    case PlayStateListener.STATE_INFO:
                        updateProgress();
                        break;
                    case PlayStateListener.STATE_COMPLETE:

                        // Trims the oldest history entries from the front down to
                        // PlayList.MAX_HISTORY, then notifies the pager so its pages match.
                        if(playList.getPlayHistory().size() > PlayList.MAX_HISTORY){

                            while(playList.getPlayHistory().size() > PlayList.MAX_HISTORY){
                                playList.getPlayHistory().remove(0);
                            }
                            viewPager.getAdapter().notifyDataSetChanged();
                            Cons.log("nowerro Ui STATE_COMPLETE");
                        }

                        // Fills the bar and resets only the elapsed label; the duration label
                        // keeps its value.
                        seekbar.setProgress(seekbar.getMax());
                        String[] timeText = getHHMMSS(0,0);
                        time.setText(timeText[0]);
                        break;
                }


            }
        });

        // Coming back to the screen always ends sleep mode, with userAction false so the thumbnail
        // is shown again.
        if(findViewById(R.id.mask).getVisibility() == View.VISIBLE){
            sleepMode(false,false);
        }
    }

    public void onPaused() {
        favorite.onStop();
        // The app-scoped player drops this screen's listener; onResume() sets it again.
        playerManager.setPlayStateListener(new PlayStateListener());
    }

    /**
     * The sleep picker's formatter reads its strings through this context.
     */
    public Context getContext() {
        return activity;
    }

    /**
     * Stamps the time used by the ten-minute check on completion and keeps the screen on.
     */
    public void setOnUserActivity(){
        lastUserActivity = System.currentTimeMillis();
        screen.setKeepScreenOn(true);
    }
}

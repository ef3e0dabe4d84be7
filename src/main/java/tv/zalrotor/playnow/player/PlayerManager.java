/*
 * Runs a single MediaPlayer over the videos in a PlayList. startVideo looks up a stream URL for a
 * video id with VideoUrlAsyncTask and prepares it on the current TextureView surface, and the
 * prepared callback starts playback and PlayingService. Every transition goes through setState,
 * which stores the state, notifies the PlayStateListener, stamps pausedTime and starts or stops a
 * poller on the handler; once a second the poller moves the state between INFO, BUFFERING and
 * START_PLAY. Completion moves the playlist forward or, for a one-item list, fetches a related
 * video, and an error stops that chain. Activity lifecycle calls and the floating PopupPlayer
 * share this player, and output follows the texture that arrived most recently.
 */
package tv.zalrotor.playnow.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import java.io.IOException;
import java.util.ArrayList;

import tv.zalrotor.playnow.Cons;
import tv.zalrotor.playnow.PlayingService;
import tv.zalrotor.playnow.activity.RelatedVideoResult;
import tv.zalrotor.playnow.activity.main.MainActivity;
import tv.zalrotor.playnow.activity.popup.PopupPlayer;
import tv.zalrotor.playnow.data.DataListener;
import tv.zalrotor.playnow.data.VideoSnippet;

public class PlayerManager implements TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {

    /**
     * One instance serves every video, and each new source is loaded only after reset() returns it
     * to idle.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * Null until the first texture arrives and again after onPause drops it, and while it is null
     * startVideo refuses to load.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Wraps surfaceTexture for the player; this class releases it once a newer texture replaces
     * it.
     */
    private Surface playerSurface;

    private PlayList playList = new PlayList(this);
    private Context context;
    /**
     * Id of the latest URL lookup, and a lookup whose id no longer matches is ignored. pause sets
     * it to "" to drop a pending lookup, and resume reads "" as a request to start again.
     */
    private String requestVideoId;
    /**
     * Holds a PlayStateListener constant and is 0 until the first setState.
     */
    private int state;
    private PopupPlayer popup;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private PlayStateListener playStateListener;
    private long pausedTime;
    // Polls the playback position every second to detect stalls and recoveries
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 and arg2 track recent positions, and a fresh poll starts at -1 and 0. For
            // positions 1000, 2000, 2000, 2000, arg1 becomes 1000 and then 2000, arg2 then catches
            // up to 2000, and on the fourth tick all three match, so START_PLAY or INFO turns into
            // BUFFERING.
            int currentPosition = mMediaPlayer.getCurrentPosition();
            if (msg.arg1 == msg.arg2 && currentPosition == msg.arg2) {
                switch (state) {
                    case PlayStateListener.STATE_START_PLAY:
                    case PlayStateListener.STATE_INFO:
                        setState(PlayStateListener.STATE_BUFFERING);
                        break;
                }
            } else {
                // Any tick without a three-way match counts as progress, including the first ticks
                // of a new poll.
                Cons.log("onStateChanged handler " + PlayStateListener.getText(state));
                switch (state) {
                    case PlayStateListener.STATE_START_PLAY:
                    case PlayStateListener.STATE_INFO:
                    case PlayStateListener.STATE_RESUME:
                        setState(PlayStateListener.STATE_INFO);
                        break;
                    case PlayStateListener.STATE_BUFFERING:
                        // setState(STATE_START_PLAY) queues a fresh poll, so this one stops here.
                        setState(PlayStateListener.STATE_START_PLAY);
                        return false;
                }
            }

            // arg1 follows a new position, and arg2 catches up only when the position repeats
            // arg1. Once all three are equal, nothing changes, so the stall stays detected on
            // later ticks.
            if (msg.arg1 != currentPosition && msg.arg2 != currentPosition) {
                msg.arg1 = currentPosition;
            } else if (msg.arg1 == currentPosition && msg.arg2 != currentPosition) {
                msg.arg2 = currentPosition;
            }
            // The dispatched message returns to the pool after handleMessage, so a copy is queued;
            // it keeps what = 0, which lets setState's removeMessages(0) reach it.
            Message message = new Message();
            message.copyFrom(msg);

            handler.sendMessageDelayed(message, 1000);
            return false;
        }
    });

    /**
     * Registers every MediaPlayer callback once. The handler field binds to the constructing
     * thread's Looper, so this must run on a thread that has one.
     */
    public PlayerManager(final Context context) {
        this.context = context;
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The only stopService call in this class is in onPause.
                context.startService(new Intent(context, PlayingService.class));
                Cons.log("videosize onPrepared " + mp.getVideoWidth() + " " + mp.getVideoHeight());
                mMediaPlayer.start();

                if (popup != null) {
                    popup.saveWindowPosition(false);
                    popup.updateScreenSize();
                }
                // START_PLAY also starts the poller.
                setState(PlayStateListener.STATE_START_PLAY);
            }
        });
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                Cons.log("videosize chagned " + width + " " + height);
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // onError returns false, so MediaPlayer also calls onCompletion. The error state
                // set there keeps an error from advancing the playlist.
                if (PlayerManager.this.state != PlayStateListener.STATE_ERROR) {
                    // The player is stopped and reset before COMPLETE, so the stopAndReset in
                    // playNext finds it idle.
                    mp.stop();
                    mp.reset();
                    setState(PlayStateListener.STATE_COMPLETE);
                    playNext(mp);
                }
            }
        });

        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Cons.log("zalrotor setOnBufferingUpdateListener");
                if (onBufferingUpdateListener != null) {
                    onBufferingUpdateListener.onBufferingUpdate(mp, percent);
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Cons.log("setOnErrorListener " + what);
                playList.autoPlayCount = -2;
                setState(PlayStateListener.STATE_ERROR);
                return false;
            }
        });
    }

    /**
     * With a next item it plays that item. At the end of a one-item list it swaps in a related
     * video, and at the end of a longer list it stops. stopAndReset(false) leaves the state as it
     * is.
     */
    public void playNext(MediaPlayer mp) {
        stopAndReset(false);

        if (getPlayList().moveNext()) {
            startVideo();
        } else if (getPlayList().getPlayList().size() == 1) {
            loadNextVideo(true);
        } else {
            setState(PlayStateListener.STATE_STOP);
        }
    }

    /**
     * The playlist is replaced by the first related result only, and with autoPlay false it is not
     * started. An empty result changes nothing, not even the state.
     */
    public void loadNextVideo(final boolean autoPlay) {

        getPlayList().getRelatedList(context, new RelatedVideoResult() {
            @Override
            public void onResult(ArrayList<VideoSnippet> results, boolean isCache) {
                if (results.size() > 0) {
                    Cons.log("polastrest loadNextVideo");
                    playList.reset();
                    playList.add(results.get(0));
                    playList.addToHistory();
                    if (autoPlay) {
                        startVideo();
                    }
                }
            }
        });
    }

    public void startVideo() {
        startVideo(playList.getCurrentVideo());
    }

    /**
     * LOADING_URL stops the poller while the lookup runs. If A is requested and then B, A's URL
     * arrives with requestVideoId equal to B and is dropped.
     */
    private void startVideo(final String videoId) {
        Cons.log("mediastat startVideo");
        Cons.log("startvidoe " + videoId);
        setState(PlayStateListener.STATE_LOADING_URL);
        requestVideoId = videoId;
        VideoUrlAsyncTask task = new VideoUrlAsyncTask(context, new DataListener() {
            @Override
            public void onSuccess(String videoUrl) {
                if (requestVideoId.equals(videoId)) {
                    try {
                        // The old source is stopped and reset before the checks below. A missing
                        // surface, state 6 or a missing URL therefore still leaves the player idle,
                        // and each ends in state 9.
                        if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
                        mMediaPlayer.reset();
                        Cons.clearSurface(surfaceTexture);
                        Cons.log("startvidoe1 " + mMediaPlayer.isPlaying());
                        Cons.log("startvidoe2 " + videoUrl);
                        Cons.log("startvidoe3 flifesycle " + surfaceTexture);

                        if (surfaceTexture == null) throw new IllegalStateException("no screen");
                        else if (state == PlayStateListener.STATE_COMPLETE) throw new IllegalStateException("stopped");
                        else if (videoUrl == null) throw new IllegalStateException("no stream");

                        mMediaPlayer.setDataSource(videoUrl);
                        // onPrepared starts playback once preparation finishes.
                        mMediaPlayer.prepareAsync();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        setState(PlayStateListener.STATE_STOP);
                    } catch (IOException e) {
                        e.printStackTrace();
                        setState(PlayStateListener.STATE_STOP);
                    }
                }
            }
        });
        task.execute(videoId);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Cons.log("flifesycle onSurfaceTextureAvailable " + surface);
        if (this.surfaceTexture != null
                && this.surfaceTexture.equals(surface)) {
            Cons.log("flifesycle onSurfaceTextureAvailable " + this.surfaceTexture + " " + surface + "" +
                    "1: " + (this.surfaceTexture != null));
            return;
        }
        SurfaceTexture previousTexture = this.surfaceTexture;
        Surface previous = playerSurface;
        // The player moves to the new surface first, and only then is the previous texture
        // cleared and its surface released.
        playerSurface = new Surface(surface);
        mMediaPlayer.setSurface(playerSurface);

        if (previousTexture != null) {
            Cons.clearSurface(previousTexture);
        }
        if (previous != null) {
            previous.release();
        }
        this.surfaceTexture = surface;
        Cons.log("flifesycle onSurfaceTextureAvailable setSurface this " + surface);

        // This is a reference comparison: when a texture other than the popup's arrives, the popup
        // is closed.
        if (hasPopup() && popup.getSurfaceTexture() != surface) {
            closePopup();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
        this.onBufferingUpdateListener = onBufferingUpdateListener;
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public void pause() {
        // Pausing during LOADING_URL cancels the lookup, so its URL is ignored when it comes.
        // PAUSED is set only if playback or a lookup was actually stopped.
        boolean paused = false;
        Cons.log("ppause " + mMediaPlayer.isPlaying());
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            paused = true;
        }
        if (state == PlayStateListener.STATE_LOADING_URL) {
            requestVideoId = "";
            paused = true;
        }
        Cons.log("ppause pause " + PlayStateListener.getText(state) + " " + paused);
        if (paused) {
            setState(PlayStateListener.STATE_PAUSED);
        }
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int i) {
        mMediaPlayer.seekTo(i);
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 12;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * The lookup starts before the snippet is saved.
     */
    public void startVideo(VideoSnippet item) {
        startVideo(item.getVideoId());
        item.save(context);
    }

    public boolean hasPopup() {
        return popup != null;
    }

    public void closePopup() {
        if (popup != null) {
            popup.close();
            popup = null;
        }
    }

    /**
     * Only one popup exists at a time, so repeated calls do nothing.
     */
    public void showPopup(Activity activity) {
        if (popup == null) {
            popup = new PopupPlayer(activity);
            popup.setPlayer(this);
            popup.popup();
        }
    }

    public int[] getVideoSize() {
        return new int[]{mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight()};
    }

    /**
     * In MainActivity, playback or a pending lookup moves into the popup. Any other state except
     * PAUSED resets the player and stops the service. Other activities open the popup only when
     * paused.
     */
    public void onPause(Activity activity) {
        Cons.log("onPausesd " + state + "  " + mMediaPlayer.isPlaying() + " " + (state == PlayStateListener.STATE_LOADING_URL) + " " + PlayStateListener.getText(state));
        if (activity.getClass() == MainActivity.class) {
            if (mMediaPlayer.isPlaying() || state == PlayStateListener.STATE_LOADING_URL) {
                showPopup(activity);
            } else {
                if (state != PlayStateListener.STATE_PAUSED) {
                    // With the field null, startVideo fails its "no screen" check, and the same
                    // texture will be attached again when it arrives, because the equality skip no
                    // longer matches.
                    surfaceTexture = null;
                    Cons.log("flifesycle onPause null out" + surfaceTexture);
                    if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
                    mMediaPlayer.reset();
                    setState(PlayStateListener.STATE_READY);
                    // READY falls outside the switch in setState, so polling must be stopped here.
                    handler.removeMessages(0);
                    Intent playServiceIntent = new Intent(activity, PlayingService.class);
                    activity.stopService(playServiceIntent);
                }
            }
        } else {
            if (state == PlayStateListener.STATE_PAUSED) {
                showPopup(activity);
            }
        }
    }

    public void finish() {
        if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
        mMediaPlayer.reset();
        setState(PlayStateListener.STATE_STOP);
    }

    /**
     * The player is reset only while it is playing. State becomes 9 only when completeStop is
     * true.
     */
    public void stopAndReset(boolean completeStop) {
        Cons.log("mediastat stopAndReset");
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }
        if (completeStop) {
            setState(PlayStateListener.STATE_STOP);
        }
    }

    public PlayList getPlayList() {
        return playList;
    }

    /**
     * A pause while the URL loaded dropped the lookup, so the video is started again.
     */
    public void resume() {
        // If requestVideoId is still null, meaning no lookup ran, control reaches the start
        // branch.
        if ("".equals(requestVideoId)) {
            startVideo();
        } else if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            setState(PlayStateListener.STATE_RESUME);
        }
    }

    public boolean isLoadingUrl() {
        return state == PlayStateListener.STATE_LOADING_URL;
    }

    /**
     * The field is written before the listener runs, so getState() inside onStateChanged already
     * returns the new value.
     */
    public void setState(int state) {
        Cons.log("playerManagre setState " + PlayStateListener.getText(state));
        this.state = state;

        if (playStateListener != null) {
            playStateListener.onStateChanged(state);
        }

        // States 3, 5, 6, 9 and 10 stamp pausedTime and stop polling; 2 and 8 set it to -1 and
        // restart polling. Other states, including the 4 and 7 the poller sets itself, leave both
        // untouched so the loop keeps running.
        switch (state) {
            case PlayStateListener.STATE_PAUSED:
            case PlayStateListener.STATE_LOADING_URL:
            case PlayStateListener.STATE_COMPLETE:
            case PlayStateListener.STATE_STOP:
            case PlayStateListener.STATE_ERROR:
                pausedTime = System.currentTimeMillis();
                handler.removeMessages(0);
                Cons.log("playerManagre remove hadnler");
                break;
            case PlayStateListener.STATE_START_PLAY:
            case PlayStateListener.STATE_RESUME:
                pausedTime = -1;
                handler.removeMessages(0);
                // sendMessage queues the first tick without the one-second delay, starting from -1
                // and 0.
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = -1;
                handler.sendMessage(msg);
                break;
        }
    }

    public PopupPlayer getPopupPlayer() {
        return popup;
    }

    /**
     * The listener is called at once with the current state, so it must not be null.
     */
    public void setPlayStateListener(PlayStateListener playStateListener) {
        this.playStateListener = playStateListener;
        playStateListener.onStateChanged(state);
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public int getState() {
        return state;
    }

    /**
     * -1 after state 2 or 8, the time of entering 3, 5, 6, 9 or 10 otherwise, and 0 before any of
     * these.
     */
    public long getPausedTime() {
        return pausedTime;
    }
}

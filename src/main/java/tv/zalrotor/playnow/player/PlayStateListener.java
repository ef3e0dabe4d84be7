/*
 * Base listener for player states: numeric state codes, a hook that records the latest code, and a
 * lookup that turns a code into its constant name for logs. onStateChanged only stores the value,
 * so any reaction comes from overriding it.
 */
package tv.zalrotor.playnow.player;

public class PlayStateListener {
    /**
     * Last value passed to onStateChanged; it starts at 0, the same value as STATE_READY.
     */
    private int state;
    public static final int STATE_READY = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_START_PLAY = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_BUFFERING = 4;
    public static final int STATE_LOADING_URL = 5;
    public static final int STATE_COMPLETE = 6;
    public static final int STATE_INFO = 7;
    public static final int STATE_RESUME = 8;
    /**
     * getText switches on these values, so two constants sharing a value would stop it compiling.
     */
    public static final int STATE_ERROR = 10;
    public static final int STATE_STOP = 9;

    public void onStateChanged(int state) {
        this.state = state;
    }

    /**
     * Unknown codes fall back to their decimal string, e.g. 11 gives "11".
     */
    public static String getText(int state) {

        String text = String.valueOf(state);
        switch (state) {
            case STATE_READY:
                text = "STATE_READY";
                break;
            case STATE_LOADING:
                text = "STATE_LOADING";
                break;
            case STATE_START_PLAY:
                text = "STATE_START_PLAY";
                break;
            case STATE_PAUSED:
                text = "STATE_PAUSED";
                break;
            case STATE_BUFFERING:
                text = "STATE_BUFFERING";
                break;
            case STATE_LOADING_URL:
                text = "STATE_LOADING_URL";
                break;
            case STATE_COMPLETE:
                text = "STATE_COMPLETE";
                break;
            case STATE_INFO:
                text = "STATE_INFO";
                break;
            case STATE_RESUME:
                text = "STATE_RESUME";
                break;
            case STATE_STOP:
                text = "STATE_STOP";
                break;
            case STATE_ERROR:
                text = "STATE_ERROR";
                break;
        }
        return text;
    }
}

/*
 * Checks that getText names each state code from 0 to 10 by its constant and gives code 11, which
 * has no constant, as its number.
 */
package tv.zalrotor.playnow.player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlayStateListenerTest {

	@Test
	public void getTextNamesEachState() {
		String[] names = {"STATE_READY", "STATE_LOADING", "STATE_START_PLAY", "STATE_PAUSED", "STATE_BUFFERING",
				"STATE_LOADING_URL", "STATE_COMPLETE", "STATE_INFO", "STATE_RESUME", "STATE_STOP", "STATE_ERROR", "11"};
		for (int state = 0; state < names.length; state++) {
			assertEquals(names[state], PlayStateListener.getText(state));
		}
	}
}

/*
 * Checks that starting the application makes Joda-Time's zone data resolvable and hands out a
 * single PlayerManager: two getPlayerManager calls must return the same object.
 */
package tv.zalrotor.playnow;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ZalrotorAppTest {

	@Test
	public void startSetsUpTimeZonesAndOnePlayerManager() {
		ZalrotorApp app = (ZalrotorApp) RuntimeEnvironment.getApplication();
		// forID throws for an ID it cannot resolve, so this line fails if the zone data was not
		// loaded.
		assertEquals("Asia/Seoul", DateTimeZone.forID("Asia/Seoul").getID());
		assertNotNull(app.getPlayerManager());
		assertSame(app.getPlayerManager(), app.getPlayerManager());
	}
}

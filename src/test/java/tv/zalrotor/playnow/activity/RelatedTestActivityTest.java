/*
 * Starts RelatedTestActivity against the local API server and checks the text it fills in. Each
 * line is a score and then a title, similar titles come last, and cover or reaction videos are
 * left out.
 */
package tv.zalrotor.playnow.activity;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.zalrotor.playnow.host.Host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RelatedTestActivityTest {

	@Test
	public void listsRelatedVideosWithTheirScore() throws Exception {
		Host.start();
		RelatedTestActivity activity = Robolectric.buildActivity(RelatedTestActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The text view is the first child of the layout's root view.
		TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		// The text starts empty and fills in once the related list has arrived from the server.
		assertTrue(Host.runUntil(() -> text.length() > 0));
		String shown = text.getText().toString();
		// similar titles (score >= 3) come last
		assertTrue(shown.endsWith(" 4 : PSY - GANGNAM STYLE M/V (Live at Seoul Plaza)\n"));
		assertTrue(shown.contains(" 2 : PSY - HANGANG BOUNCE M/V\n"));
		assertFalse(shown.contains("Cover"));
		assertFalse(shown.contains("Reaction"));
	}
}

/*
 * No-op callback for a related-video list; subclasses override onResult.
 */
package tv.zalrotor.playnow.activity;

import java.util.ArrayList;

import tv.zalrotor.playnow.data.VideoSnippet;

public class RelatedVideoResult {
	public void onResult(ArrayList<VideoSnippet> list, boolean fromServer) {
	}
}

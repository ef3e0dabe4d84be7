/*
 * Ties the heart icon to the signed-in user's favorite record for the current video.
 * setCurrentVideo must come first, because it sets ref and attaches the listener. Until it does,
 * onClick does nothing. onClick toggles the record at a personal path and a shared
 * per-country-and-language path, and onStop detaches the listener.
 */
package tv.zalrotor.playnow.activity;

import android.widget.ImageView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

import tv.zalrotor.playnow.Cons;
import tv.zalrotor.playnow.R;
import tv.zalrotor.playnow.activity.main.UiController;
import tv.zalrotor.playnow.data.VideoSnippet;

/**
 * 좋아요 처리
 * 좋아요 sync 하고 좋아요 클릭 처리
 */
public class Favorite {

	private final ImageView heart;
	private VideoSnippet currentVideo;
	private DatabaseReference ref;

	private final UiController ctrl;
	/**
	 * Stays null until the first snapshot arrives, and becomes null again when the record has no
	 * "like" child.
	 */
	private Boolean isLike;
	private ValueEventListener listener = new ValueEventListener() {
		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			isLike = dataSnapshot.child("like").getValue(Boolean.class);

			// Both null and false show the outline heart.
			heart.setImageResource(isLike != null && isLike ? R.drawable.heart : R.drawable.heart_outline);

		}

		@Override
		public void onCancelled(DatabaseError databaseError) {

		}
	};

	public Favorite(UiController ctrl) {
		this.ctrl = ctrl;
		heart = (ImageView) ctrl.findViewById(R.id.control_heart);
	}

	public void onClick() {
		if (ref != null) {
			ref = getMyRef();
			Cons.log("onclisd " + currentVideo.getSmallThumb());

			String country = Cons.getCountryIso2(ctrl.getContext()) + "_" + Cons.getLanguageIso2(ctrl.getContext());
			DatabaseReference hostForThisCountry = Cons.getHost(ctrl.getContext()).child("search").child("favorite_our").child(country); // country_language
			// For example, uid "u1" and video "abc" under country key "KR_ko" give the child
			// "u1_abc".
			DatabaseReference hostOur = hostForThisCountry.child(FirebaseAuth.getInstance().getCurrentUser().getUid() + "_" + currentVideo.getVideoId());

			// When the record is liked, both records are deleted; otherwise both are written.
			// userId is put into the map only after the personal write is issued, for the shared
			// record.
			if (isLike != null && isLike) {
				ref.setValue(null);
				hostOur.setValue(null);
			} else {
				HashMap<String, Object> favoriteMap = currentVideo.toFavoriteMap();
				favoriteMap.put("like", true);
				favoriteMap.put("createdAt", System.currentTimeMillis());
				ref.setValue(favoriteMap);
				favoriteMap.put("userId", FirebaseAuth.getInstance().getCurrentUser().getUid());
				hostOur.setValue(favoriteMap);
			}
		}

	}

	public void setCurrentVideo(VideoSnippet currentVideo) {
		this.currentVideo = currentVideo;
		// Detaching first stops the previous video's record from updating the heart.
		if (ref != null && listener != null) {
			ref.removeEventListener(listener);
		}
		ref = getMyRef();
		if (ref != null)
			ref.addValueEventListener(listener);
	}

	/**
	 * Also assigns ref as a side effect when signed in. Returns null when signed out, which leaves
	 * later clicks inert.
	 */
	private DatabaseReference getMyRef() {
		DatabaseReference hostMy;
		if (FirebaseAuth.getInstance().getCurrentUser() == null) {
			hostMy = null;
		} else {
			ref = Cons.getHost(ctrl.getContext()).child("search").child("favorite_my").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(currentVideo.getVideoId());
			hostMy = ref;
		}
		return hostMy;
	}

	public void onStart() {
	}

	/**
	 * onStart is empty, so the listener comes back only on the next setCurrentVideo.
	 */
	public void onStop() {
		if (ref != null && listener != null) {
			ref.removeEventListener(listener);
		}
	}
}

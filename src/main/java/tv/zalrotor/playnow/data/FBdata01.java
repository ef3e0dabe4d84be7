/*
 * Records user events as new entries in the realtime database. Each public method packs its
 * arguments into a map and hands it to save. save adds locale, time, type and, when someone is
 * signed in, the user id, then pushes the map under data/<event>/<country_language>.
 */
package tv.zalrotor.playnow.data;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;

import tv.zalrotor.playnow.Cons;

public class FBdata01 {


    private final Context context;

    public FBdata01(Context context) {
        this.context = context;

    }

    public void getRelatedVideo(String videoId) {
        HashMap<String,Object> map = new HashMap<>();
        map.put("videoId",videoId);
        save("getRelatedVideo",map);
    }


    public void videoClick(String videoId) {

        HashMap<String,Object> map = new HashMap<>();
        map.put("videoId",videoId);
        save("videoClick",map);
    }

    public void searchKeyword(String keyword,boolean userAction) {
        HashMap<String,Object> map = new HashMap<>();
        map.put("query",keyword);
        map.put("userAction",userAction);
        save("searchKeyword",map);
    }

    /**
     * Adds keys to the caller's own map and writes it under a fresh push key, so repeated events
     * never overwrite each other; with country "us" and language "en", a videoClick lands under
     * data/videoClick/us_en.
     */
    public void save(String key, HashMap<String, Object> map) {
        String country = Cons.getCountryIso2(context) + "_" + Cons.getLanguageIso2(context);
        DatabaseReference database = Cons.getHost(context).child("data").child(key).child(country);

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            map.put("userId", FirebaseAuth.getInstance().getCurrentUser().getUid());
        }
        map.put("locale", country);
        map.put("createdAt", System.currentTimeMillis());
        map.put("type", key);
        database.push().setValue(map);
    }
}

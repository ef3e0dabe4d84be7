/*
 * Realtime Database child listener that only logs. Every callback writes a fixed message through
 * Cons.log and ignores the snapshot, previous child name or error it gets, so attaching it shows
 * that events arrived but keeps no data.
 */
package tv.zalrotor.playnow.data;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import tv.zalrotor.playnow.Cons;

public class ChildAddedListener implements ChildEventListener {
    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
        Cons.log("ChildAddedListener onChildAdded");
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
        Cons.log("ChildAddedListener onChildAdded");
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        Cons.log("ChildAddedListener onChildRemoved");
    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
        Cons.log("ChildAddedListener onChildMoved");
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        Cons.log("ChildAddedListener onCancelled");
    }
}

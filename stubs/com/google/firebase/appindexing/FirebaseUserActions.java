// Stand-in for Firebase App Indexing's user actions (the service is not reachable here): it keeps
// the actions started and not yet ended.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseUserActions {
    private static final FirebaseUserActions sInstance = new FirebaseUserActions();
    public final List<String> active = Collections.synchronizedList(new ArrayList<String>());

    public static FirebaseUserActions getInstance() {
        return sInstance;
    }

    public Task<Void> start(Action action) {
        active.add(action.toString());
        return Tasks.forResult(null);
    }

    public Task<Void> end(Action action) {
        active.remove(action.toString());
        return Tasks.forResult(null);
    }
}

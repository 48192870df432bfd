// Stand-in for Firebase App Indexing's index (the service is not reachable here): it keeps the
// pages it is given, so a run can see what was indexed.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAppIndex {
    private static final FirebaseAppIndex sInstance = new FirebaseAppIndex();
    public final List<Indexable> indexed = Collections.synchronizedList(new ArrayList<Indexable>());

    public static FirebaseAppIndex getInstance() {
        return sInstance;
    }

    public Task<Void> update(Indexable... indexables) {
        Collections.addAll(indexed, indexables);
        return Tasks.forResult(null);
    }
}

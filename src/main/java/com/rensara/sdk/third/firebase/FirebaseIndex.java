/*
 * Singleton that adds one deep-linked article to the Firebase App Index and records a view action
 * on it while an Activity is visible. initIndex must run first: it stores the title, Activity and
 * host URI, reads the article id from the launching Intent and builds the article URI from both.
 * onStart then updates the index and starts the view action, and onStop ends it; both do nothing
 * when no article id was found. The result callbacks only write to the log.
 */
package com.rensara.sdk.third.firebase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;

public class FirebaseIndex {
    private static final String TAG = "FirebaseIndex";

    private static FirebaseIndex mFirebaseIndex;
    private String mTitle;
    private String mDescription;
    private GoogleApiClient mClient;
    private String appUri;
    private String articleId;
    private Uri baseUrl;
    private String hostUrl;
    private Activity mActivity;

    public static FirebaseIndex getInstance(){
        if (mFirebaseIndex == null) {
            mFirebaseIndex = new FirebaseIndex();
        }
        return mFirebaseIndex;
    }

    /**
     * 初始化
     */
    public void initIndex(String host, String title, Activity activity){
        // Each call replaces these fields, so onStart and onStop act on the Activity and title
        // from the latest initIndex.
        mActivity = activity;
        mTitle = title;
        hostUrl = host;
        baseUrl = Uri.parse(hostUrl);
        // articleId comes from the launching deep-link intent and must be known before building
        // the URI; an id from an earlier activity does not carry over.
        articleId = null;
        onNewIntent(activity.getIntent());
        // The id becomes one more path segment of the host URI; for example, a deep link whose
        // last segment is "42" turns a host ending in "/articles" into one ending in
        // "/articles/42".
        appUri = baseUrl.buildUpon().appendPath(articleId).build().toString();

    }

    /**
     * Only an ACTION_VIEW Intent with data sets the id, taken as the URI's last path segment; any
     * other Intent leaves articleId as it was, which right after initIndex is null.
     */
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            articleId = data.getLastPathSegment();
        }
    }


    public void onStart() {
        if (articleId != null) {
            Indexable article = new Indexable.Builder()
                    .setName(mTitle)
                    .setUrl(appUri)
                    .build();
            Task<Void> appIndex = FirebaseAppIndex.getInstance().update(article);
            // Listeners registered with an Activity are removed by the Tasks API when that
            // Activity stops, so results that arrive after that are not logged.
            appIndex.addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "App Indexing API: Successfully added " + mTitle + " to index");
                }
            });
            appIndex.addOnFailureListener(mActivity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(TAG, "App Indexing API: Failed to add " + mTitle + " to index. " + e.getMessage());
                }
            });
            Task<Void> viewAction = FirebaseUserActions.getInstance().start(Actions.newView(mTitle, appUri));
            viewAction.addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "App Indexing API: Successfully started view action on " + mTitle);
                }
            });
            viewAction.addOnFailureListener(mActivity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(TAG, "App Indexing API: Failed to start view action on " + mTitle + ". " + e.getMessage());
                }
            });
        }
    }

    public void onStop() {
        if (articleId != null) {
            // The end action is built from the same title and URI as the one started in onStart,
            // so that it pairs with that view.
            Task<Void> viewAction = FirebaseUserActions.getInstance().end(Actions.newView(mTitle, appUri));
            viewAction.addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "App Indexing API: Successfully ended view action on " + mTitle);
                }
            });
            viewAction.addOnFailureListener(mActivity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(TAG, "App Indexing API: Failed to end view action on " + mTitle + ". " + e.getMessage());
                }
            });
        }
    }
}

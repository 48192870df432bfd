package com.rensara.sdk.mgr;

import android.content.Intent;
import android.os.Bundle;

/**
 * Activity lifecycle calls the host forwards to the SDK.
 */
public interface EGSDKLifeCycle {

    public void onCreate(Bundle savedInstanceState);

    /**
     * Forwarded from the host activity so that SDK screens started for a result can finish.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);

    public void onSaveInstanceState(Bundle outState);

    public void onPause();

    public void onResume();

    public void onStop();

    public void onStart();
}

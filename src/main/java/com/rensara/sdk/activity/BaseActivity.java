/*
 * Registers each created screen with the SDK manager, and on destroy clears pending handler work
 * from the async task helper before platform teardown.
 */
package com.rensara.sdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.utils.EGTurAsyncTask;

public class BaseActivity extends Activity
{
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    EGSDKMgr.getInstance().addActivity(this);
  }
  
  protected void onDestroy()
  {
    EGTurAsyncTask.handlerRemove();
    super.onDestroy();
  }
}

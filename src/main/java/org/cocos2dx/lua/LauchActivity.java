/*
 * Shows a splash layout in full-screen immersive mode, then opens AppActivity with a zoom
 * transition and finishes itself a second later. Window focus changes reapply the full-screen
 * flags.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.rensara.enyxtd.R;
import com.selvodex.sdk.HttpRequestor;

public class LauchActivity extends Activity {

	private Handler mLaunchHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		HttpRequestor mHttpRequestor = new HttpRequestor();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lauch_logo);
		setNavgationStatusBar(true);
	}

	protected void onResume() {
		super.onResume();
		// Each onResume posts a fresh 2000 ms launch; onPause cancels a launch still waiting.
		mLaunchHandler.postDelayed(new Runnable() {
			public void run() {
			    Intent intent = new Intent(LauchActivity.this,AppActivity.class);  
			    LauchActivity.this.startActivity(intent);
				LauchActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				delayClose();
			}
		}, 2000);
	}
	
	@Override
	protected void onPause() {
		// A null token removes everything queued on mLaunchHandler. The finish timer from
		// delayClose runs on its own Handler, so it is not cancelled here.
		mLaunchHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	/**
	 * Called from the launch runnable on the main thread, so the new Handler posts the 1000 ms
	 * finish back to that thread.
	 */
	public void delayClose(){
		new Handler().postDelayed(new Runnable() {
			public void run() {
				LauchActivity.this.finish();
			}}, 1000);
	}

	public void nextActivity() {
		// runOnUiThread lets this start AppActivity from any thread, with no transition and
		// without finishing.
		runOnUiThread(new Runnable() {
			public void run() {				
			    Intent intent = new Intent(LauchActivity.this,AppActivity.class);  
			    LauchActivity.this.startActivity(intent);
			}
		});
	}

	public void setNavgationStatusBar(boolean hasFocus) {
		// Below API 21, and whenever hasFocus is false, the system UI flags are left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (hasFocus) {
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide
																		// nav
																		// bar
								| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status
																	// bar
								);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus reapplies the flags the system may have cleared while the bars were
		// shown.
		setNavgationStatusBar(hasFocus);
	}
}

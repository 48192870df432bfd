// Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not rebuilt here): the game
// activity's base, which only makes itself the activity that Cocos2dxHelper.getActivity() returns.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike cocos2d-x, no GL surface view is made here.
        Cocos2dxHelper.init(this);
    }
}

// Stand-in for the cocos2d-x engine's Cocos2dxHelper: only the running game activity.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    private static Activity sActivity;

    public static void init(Activity activity) {
        // Unlike cocos2d-x, init sets up nothing but this.
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }
}

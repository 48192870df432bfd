// Stand-in for the cocos2d-x engine's Lua-Java bridge: there are no Lua scripts here, so it keeps
// and logs what would be handed to Lua ("<callbackId>=<text>", "<global function>=<text>",
// "release <callbackId>"), so a run or a test can read the results.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static int record(String call) {
        Log.i("Cocos2dxLuaJavaBridge", call);
        calls.add(call);
        // Always 0; the engine's bridge returns the Lua call's result.
        return 0;
    }

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        return record(luaFunctionId + "=" + value);
    }

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        return record(luaFunctionName + "=" + value);
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        return record("release " + luaFunctionId);
    }
}

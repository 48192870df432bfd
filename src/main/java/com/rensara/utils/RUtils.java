package com.rensara.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class RUtils {

    public static int getResIndentifier(Context ctx, String resName, String type) {
        return ctx.getResources().getIdentifier(resName, type, ctx.getPackageName());
    }

    public static int getLayoutId(Context ctx, String resName) {
        return getResIndentifier(ctx, resName, "layout");
    }

    public static int getViewId(Context ctx, String resName) {
        return getResIndentifier(ctx, resName, "id");
    }

    public static int getStyleId(Context ctx, String resName) {
        return getResIndentifier(ctx, resName, "style");
    }

    public static int getDrawId(Context ctx, String resName) {
        return getResIndentifier(ctx, resName, "drawable");
    }

    public static Drawable getDrawable(Context ctx, String resName) {
        return ContextCompat.getDrawable(ctx,getDrawId(ctx,resName));
    }

    public static int getStringId(Context ctx, String resName) {
        return getResIndentifier(ctx, resName, "string");
    }

    public static String getString(Context ctx, String resName) {
        return ctx.getResources().getString(getStringId(ctx, resName));
    }

    public static int getColor(Context ctx, String resName) {
        return ContextCompat.getColor(ctx,getResIndentifier(ctx, resName, "color"));
    }
    
    public static int getAnim(Context ctx, String resName) {
    	return getResIndentifier(ctx, resName, "anim");
    }
}

/*
 * Looks up resource IDs and values by name in the running app's own package instead of through
 * generated R constants. Every getter goes through getResIdentifier and differs only in the
 * resource type string.
 */
package com.rensara.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class RUtils {

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the package.
     */
    public static int getResIdentifier(Context ctx, String resName, String type) {
        return ctx.getResources().getIdentifier(resName, type, ctx.getPackageName());
    }

    public static int getLayoutId(Context ctx, String resName) {
        return getResIdentifier(ctx, resName, "layout");
    }

    public static int getViewId(Context ctx, String resName) {
        return getResIdentifier(ctx, resName, "id");
    }

    public static int getStyleId(Context ctx, String resName) {
        return getResIdentifier(ctx, resName, "style");
    }

    public static int getDrawId(Context ctx, String resName) {
        return getResIdentifier(ctx, resName, "drawable");
    }

    public static Drawable getDrawable(Context ctx, String resName) {
        // A name that does not resolve gives ID 0, and fetching ID 0 throws
        // Resources.NotFoundException.
        return ContextCompat.getDrawable(ctx,getDrawId(ctx,resName));
    }

    public static int getStringId(Context ctx, String resName) {
        return getResIdentifier(ctx, resName, "string");
    }

    public static String getString(Context ctx, String resName) {
        // As with drawables, an unknown string name fails here with Resources.NotFoundException
        // rather than returning null.
        return ctx.getResources().getString(getStringId(ctx, resName));
    }

    public static int getColor(Context ctx, String resName) {
        // Returns a resolved ARGB color value, not a resource ID.
        return ContextCompat.getColor(ctx,getResIdentifier(ctx, resName, "color"));
    }
    
    public static int getAnim(Context ctx, String resName) {
    	return getResIdentifier(ctx, resName, "anim");
    }
}

/*
 * Posts a status-bar notification that opens an activity when tapped. The activity is given by
 * class name, and notifyId serves both as the notification id and as the PendingIntent request
 * code.
 */
package org.cocos2dx.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class Cocos2dxNotification {

	/**
	 * className must be a fully qualified activity class name, because it is resolved with
	 * Class.forName.
	 */
	public static void doNotify(Context context, String className ,String ticker,String title,
								String mess,int notifyId) {
		// Looks up a drawable named "icon" in this package. getIdentifier returns 0 if there is
		// none.
		int iconId = context.getResources().getIdentifier("icon", "drawable",
				context.getPackageName());
		NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE);
		
		// 定义通知显示方式
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(iconId);
		builder.setTicker(ticker);
		builder.setContentTitle(title);
		builder.setContentText(mess);
		builder.setAutoCancel(true);
		
		try {
                Log.v("MyService", className);
            // If the class cannot be found, the exception is thrown here and nothing is posted,
            // because notify sits inside the same try.
            Log.v("MyService", Class.forName(className).toString());
            Intent intent = new Intent(context, Class.forName(className));
            // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the activity,
            // handing it the intent instead of creating a new one, and closes the activities above
            // it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_ONE_SHOT means the PendingIntent can be sent only once; the request code keeps
            // one per notification id.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, intent,
                    PendingIntent.FLAG_ONE_SHOT);
            builder.setContentIntent(contentIntent);
            Notification notification = builder.build();

            // Set after build, so these defaults replace whatever the builder set. The first line
            // assigns and the next two add bits.
            notification.defaults = Notification.DEFAULT_SOUND;// 设置声音
            notification.defaults |= Notification.DEFAULT_VIBRATE;// 设置震动
            notification.defaults |= Notification.DEFAULT_LIGHTS;// 设置灯光

            // Posting again with the same notifyId replaces the earlier notification instead of
            // adding another.
            manager.notify(notifyId, notification);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
		
			
	}
}

package com.rensara.sdk.third.facebook;

import android.content.Context;
import android.os.Bundle;

import com.rensara.event.SDKCount;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.third.firebase.FirebaseEvent;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * The type Fb app event.
 */
public class FbAppEvent {

    private static final String TAG = "FbAppEvent";

    /**
     * Gets logger.
     *
     * @param context A SDK context
     * @return FB log
     */
    public static AppEventsLogger getLogger(Context context) {
        // A new logger is built on each call, so no logger state is carried between events.
        return AppEventsLogger.newLogger(context);
    }

    public static Bundle getBundle() {
        return new Bundle();
    }

    /**
     * Logger reg event with parmas.
     *
     * @param context A SDK context
     * @param type    Register type
     */
    public static void logRegEventWithParams(Context context, String type) {
        // Only the Facebook completed-registration event and the local count are sent here;
        // Firebase is not notified from this path.
        logRegEvent(getLogger(context), getBundle(),type);
    }

    /**
     * The method fills the bundle it is given, so callers must pass a fresh one; logLoginEvent
     * reuses the same bundle for Firebase afterwards.
     */
    private static void logRegEvent(AppEventsLogger logger, Bundle params, String type) {
        //注册方式
        params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD
            , type);

        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION
                , params);
        //sdk 打点
        SDKCount.saveSdkCount(EGSDKImpl.getInstance().getContext(),"fb_sign_up"+type);
    }

    /**
     * Logger reg event by type.
     */
    public static void logRegEventByType(EGUserInfo egUserInfo) {
        // Uses the SDK's stored context, not a caller-supplied one.
        AppEventsLogger logger = getLogger(EGSDKImpl.getInstance().getContext());
        Bundle params = getBundle();
        // A null account type logs nothing; a non-numeric string makes Integer.valueOf throw
        // NumberFormatException.
        if (egUserInfo.thirdAccountType != null) {
            int thirdAccountType = Integer.valueOf(egUserInfo.thirdAccountType);

            // Only 1, 2 and 4 are mapped; any other value, including 3, logs nothing.
            switch (thirdAccountType) {
                case EGLoginMgr.DEVICE_LOGIN_TYPE:
                    logLoginEvent(logger,params,"Device");
                    break;
                case EGLoginMgr.FB_LOGIN_TYPE:
                    logLoginEvent(logger,params,"Facebook");
                    break;
                case EGLoginMgr.GP_LOGIN_TYPE:
                    logLoginEvent(logger,params,"Google");
                    break;
            }
        }
    }

    private static void logLoginEvent(AppEventsLogger logger, Bundle params, String type) {
        logRegEvent(logger, params,type);
        // Must run after logRegEvent: the bundle then already holds the Facebook
        // registration-method key, and Firebase receives that key alongside its own
        // sign_up_method.
        FirebaseEvent.getInstance().fireLogRegByType(type,params);
    }

    /**
     * 游戏进程(等级达到)
     * 达到特定等级时的记录
     *
     * @param context the context
     * @param level   the level
     */
    public static void loggerLevel(Context context, int level) {
        // The level is passed as the event's value to sum, not as a parameter in a bundle.
        FbAppEvent.getLogger(context).logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, level);
    }

    /**
     * 游戏引导完成
     * 记录游戏引导完成
     *
     * @param context the context
     */
    public static void loggerTutorial(Context context) {
        FbAppEvent.getLogger(context).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL);
    }

    /**
     * 游戏内购买
     *
     * @param context                  context
     * @param purchaseAmountInDollars  商品价格
     * @param currencyUnit             货币单位
     */
    public static void logPurchase(Context context,
                            double purchaseAmountInDollars,
                            String currencyUnit){
        // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
        // code, and NullPointerException for null.
        FbAppEvent.getLogger(context).logPurchase(BigDecimal.valueOf(purchaseAmountInDollars)
                , Currency.getInstance(currencyUnit));
    }

    /**
     * Log event.
     *
     * @param context the context
     * @param event   the event
     */
    public static void logEvent(Context context, String event) {
        FbAppEvent.getLogger(context).logEvent(event);
    }

}

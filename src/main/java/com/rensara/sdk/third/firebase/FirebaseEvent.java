/*
 * Singleton that sends gameplay and sign-up events to Firebase Analytics and, after each send,
 * records a matching local tally through SDKCount. initFirebase must run first: it stores the
 * Activity used as the tally context and creates the analytics instance, and every fire and log
 * method uses that instance without a null check. Each method builds a fresh Bundle with fixed
 * parameter keys, logs it under a fixed event name, then saves a counter key that starts with
 * "firebase_".
 */
package com.rensara.sdk.third.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.rensara.event.SDKCount;
import com.rensara.sdk.api.EGSDKImpl;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseEvent {

    private FirebaseAnalytics mFirebaseAnalytics;

    private static FirebaseEvent mFirebaseEvent;

    private Activity mActivity;

    private static final String TAG = "FirebaseEvent";

    /**
     * Lazily creates the single instance on the first call and returns that same object
     * afterwards.
     */
    public static FirebaseEvent getInstance(){
        if (mFirebaseEvent == null){
            mFirebaseEvent = new FirebaseEvent();
        }
        return mFirebaseEvent;
    }

    /**
     * 获取 mFirebaseAnalytics
     * @param activity Activity
     * @return FirebaseAnalytics
     */
    public FirebaseAnalytics initFirebase(Activity activity){
        // The Activity is replaced on every call, so later tallies use the most recent Activity,
        // while the analytics instance is created only once and then kept.
        this.mActivity = activity;
        if (mFirebaseAnalytics == null){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        }
        return mFirebaseAnalytics;
    }

    /**
     * EGAccount 注册事件
     */
    public void firelogRegEventByAcc(){
        // Uses a new empty Bundle, so the sign-up event carries only sign_up_method "EGAccount",
        // and the tally key becomes "firebase_sign_upEGAccount".
        fireLogRegByType("EGAccount",new Bundle());
    }

    /**
     * 分类上报注册类型
     * @param type 注册类型
     * @param params params
     */
    public void fireLogRegByType(String type,Bundle params){
        // The caller's Bundle is changed in place; FbAppEvent passes the same Bundle it already
        // filled for its Facebook registration event, so that entry is sent along with
        // sign_up_method.
        params.putString("sign_up_method",type);
        // The tally after this uses the SDK context from EGSDKImpl rather than mActivity, and
        // appends the type directly, so "Google" gives the key "firebase_sign_upGoogle".
        mFirebaseAnalytics.logEvent("sign_up",params);
        //sdk 打点
        SDKCount.saveSdkCount(EGSDKImpl.getInstance().getContext(),"firebase_sign_up"+type);
    }


    /**
     * 集团加入事件
     * 比如加入自己创建或加入一个公会
     * @param groupID  公会ID
     */
    public void fireJoinGroupEvent(String groupID){
        Bundle bundle = new Bundle();
        bundle.putString("group_id",groupID);
        mFirebaseAnalytics.logEvent("join_group",bundle);
        //sdk 打点
        SDKCount.saveSdkCount(mActivity,"firebase_join_group");
    }

    /**
     * 角色等级提升 事件
     *
     * @param character 角色
     * @param level     等级
     */
    public void fireLevelUpEvent(String character, long level) {
        Bundle bundle = new Bundle();
        bundle.putString("character", character);
        bundle.putLong("level", level);
        mFirebaseAnalytics.logEvent("level_up", bundle);
        //sdk 打点
        SDKCount.saveSdkCount(mActivity,"firebase_level_up");

    }

    /**
     * 分数事件
     *
     * @param character 角色
     * @param level     等级
     * @param score     分数
     */
    public void fireEventPostScore(String character, long level, long score) {
        Bundle bundle = new Bundle();
        bundle.putString("character", character);
        bundle.putLong("level", level);
        bundle.putLong("score", score);
        mFirebaseAnalytics.logEvent("post_score", bundle);
        //sdk 打点
        SDKCount.saveSdkCount(mActivity,"firebase_post_score");
    }

    /**
     * 内容选择事件
     * 表示用户选择应用程序提供的选项
     * @param contentType 内容类型
     * @param itemId 内容ID
     */
    public void fireSelectConEvent(String contentType,String itemId){
        Bundle bundle = new Bundle();
        bundle.putString("content_type",contentType);
        bundle.putString("item_id",itemId);
        mFirebaseAnalytics.logEvent("select_content",bundle);
        //sdk 打点
        SDKCount.saveSdkCount(mActivity,"firebase_select_content");
    }

    /**
     * 虚拟货币消费
     * 游戏内的虚拟货币消耗
     * @param itemName item Name
     * @param virtualCurrencyName 虚拟货币名称
     * @param value 虚拟货币数量
     */
    public void fireSpendVisualCurEvent(String itemName, String virtualCurrencyName, long value){
        Bundle bundle = new Bundle();
        bundle.putString("item_name",itemName);
        bundle.putString("virtual_currency_name",virtualCurrencyName);
        bundle.putLong("value",value);
        mFirebaseAnalytics.logEvent("spend_virtual_currency",bundle);
        SDKCount.saveSdkCount(mActivity,"firebase_spend_virtual_currency");
    }

    /**
     * 引导事件 开始
     */
    public void logTutorialBeginEvent(){
        // Passes no parameters, so the tutorial begin and complete events are tracked by name
        // only.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN,null);
        SDKCount.saveSdkCount(mActivity,"firebase_tutorial_begin");
    }

    /**
     * 引导事件 结束
     */
    public void logTutorialEndEvent(){
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE,null);
        SDKCount.saveSdkCount(mActivity,"firebase_tutorial_complete");
    }

    /**
     * 成就解锁
     * @param achievement_id 自定义
     */
    public void logUnlockAchivEvent(String achievement_id){
        Bundle bundle = new Bundle();
        bundle.putString("achievement_id",achievement_id);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT,bundle);
        SDKCount.saveSdkCount(mActivity,"firebase_unlock_achievement");
    }

    /**
     * Logs any caller-chosen event name without parameters, but every custom event is tallied
     * under the same key "firebase_event_name", so the local count does not tell names apart.
     */
    public void logCustomEvent(String eventName){
        mFirebaseAnalytics.logEvent(eventName,null);
        SDKCount.saveSdkCount(mActivity,"firebase_event_name");
    }

}

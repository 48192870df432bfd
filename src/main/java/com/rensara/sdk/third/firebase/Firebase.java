package com.rensara.sdk.third.firebase;

import android.app.Activity;

/**
 * 注: Firebase Sdk 相关大体按照FaceBook 结构
 */
public class Firebase {

    /**
     * Lazy singleton with no synchronisation; calls are expected on one thread.
     */
    private static Firebase mFirebase;

    private Activity mActivity;

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static Firebase getInstance(){
        if (mFirebase == null){
            mFirebase = new Firebase();
        }
        return mFirebase;
    }

    /**
     * 初始化 Firebase
     */
    public void initFirebase(Activity activity){
        // The activity is kept but never read in this class; initialisation itself is handed to
        // FirebaseEvent.
        mActivity = activity;
        // Must be called before any log method below, since FirebaseEvent logs through the
        // analytics instance created here.
        FirebaseEvent.getInstance().initFirebase(activity);
    }

    /**
     * 加入组
     * @param id  第三方分配
     */
    public void logJoinGroupEvent(String id){
        FirebaseEvent.getInstance().fireJoinGroupEvent(id);
    }

    /**
     * 等级提升
     * @param character 游戏角色,可以是 String
     * @param level Level
     */
    public void logLevelUpEvent(String character,long level){
        FirebaseEvent.getInstance().fireLevelUpEvent(character,level);
    }

    /**
     * 积分
     * @param character 角色
     * @param level 等级
     * @param score 积分
     */
    public void logPostScoreEvent(String character,long level,long score){
        FirebaseEvent.getInstance().fireEventPostScore(character,level,score);
    }

    /**
     * 选择内容(选项)表示用户从客户端应用提供的一组选项中进行的选择
     * @param contentType 内容类型
     * @param itemID 内容ID
     */
    public void logSelectConEvent(String contentType,String itemID){
        FirebaseEvent.getInstance().fireSelectConEvent(contentType,itemID);
    }

    /**
     * 虚拟货币消耗
     * @param itemName Item id
     * @param virtualCurrencyName 货币名称
     * @param value value
     */
    public void logSpendVisualCurEvent(String itemName,String virtualCurrencyName,long value){
        FirebaseEvent.getInstance().fireSpendVisualCurEvent(itemName,virtualCurrencyName,value);
    }

    /**
     * 引导 开始
     */
    public void logTutorialBeginEvent(){
        FirebaseEvent.getInstance().logTutorialBeginEvent();
    }

    /**
     *  引导完成
     */
    public void logTutorialEndEvent(){
        FirebaseEvent.getInstance().logTutorialEndEvent();
    }

    /**
     * 解锁成就
     * @param achievement_id 成就ID
     */
    public void logUnlockAchivEvent(String achievement_id){
        FirebaseEvent.getInstance().logUnlockAchivEvent(achievement_id);
    }

    /**
     * 自定义事件
     * @param eventName 事件名称
     */
    public void logCustomEvent(String eventName){
        FirebaseEvent.getInstance().logCustomEvent(eventName);
    }

    /**
     * 初始化 App Indexing
     * @param hostUrl 索引的基础 URL
     * @param title  索引标题
     * @param activity 当前 Activity
     */
    public void initFireIndex(String hostUrl,String title,Activity activity){
        // Reads the launching intent of the given activity, so call it from that activity before
        // onStart.
        FirebaseIndex.getInstance().initIndex(hostUrl,title,activity);
    }

    /**
     * Only has an effect after initFireIndex has found an article id in a view intent.
     */
    public void onStart(){
        FirebaseIndex.getInstance().onStart();
    }

    public void onStop(){
        FirebaseIndex.getInstance().onStop();
    }
}

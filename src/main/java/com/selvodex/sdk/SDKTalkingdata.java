/*
 * Forwards game analytics from the Lua layer to TalkingData: account and level, tutorial events,
 * payment and virtual-currency flow, item use, and mission progress. init must run before the
 * other methods because it starts TalkingDataGA and stores the application context that
 * setAccountData uses when no roleId is given. setAccountData remembers the last account JSON that
 * had a roleId so SDKEg.onResume can replay it by passing null. Methods that parse JSON drop the
 * event silently on bad input.
 */
package com.selvodex.sdk;

import android.app.Activity;
import android.content.Context;

import com.rensara.enyxtd.R;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class SDKTalkingdata {
    private static Activity mActivity = null;
    private static SDKTalkingdata _sInstance = null;
    private static Context context = null;
    /**
     * Last account JSON that had a roleId, replayed when setAccountData receives null.
     */
    private static String mTDAccountInfo = null;

    public static SDKTalkingdata getInstance() {
        if (_sInstance == null) {
            _sInstance = new SDKTalkingdata();
        }
        return _sInstance;
    }

    public static void onKill() {
        TalkingDataGA.onKill();
    }

    public void init(Activity activity) {
        mActivity = activity;
        context = mActivity.getApplication().getApplicationContext();
        String appId = Cocos2dxHelper.getActivity().getResources().getString(R.string.talkingdata_appid);
        String channelId = Cocos2dxHelper.getActivity().getResources().getString(R.string.talkingdata_channelid);
        TalkingDataGA.init(context, appId, channelId );
    }

    public static void setAccountData(String accountdata) {
        // If null is passed, the stored JSON is used, so repeated calls with null keep reporting
        // the same account.
        if (accountdata == null && mTDAccountInfo != null) {
            accountdata = mTDAccountInfo;
        }

        if (accountdata == null) {
            return;
        }

        try {
            JSONObject accountJson = new JSONObject(accountdata);
            if (!accountJson.isNull("roleId")) {
                // The JSON is stored before suid, serverId and level are read, so it is kept for
                // replay even if one of them is missing and this call logs nothing.
                mTDAccountInfo = accountdata;
                String accountId = accountJson.getString("roleId");
                String accountName = accountJson.getString("suid");

                String server = accountJson.getString("serverId");
                int level = accountJson.getInt("level");

                TDGAAccount account = TDGAAccount.setAccount(accountId);
                account.setAccountType(TDGAAccount.AccountType.REGISTERED);
                account.setAccountName(accountName);
                account.setGameServer(server);
                account.setLevel(level);
            } else {
                // Without a roleId, only the level of the current account is updated; for example,
                // {"level":5} sets level 5. Nothing happens if no account exists yet.
                TDGAAccount account = TDGAAccount.getTDGAccount(context);
                if (account != null) {
                    int level = accountJson.getInt("level");
                    account.setLevel(level);
                }
            }
        } catch (Exception ex) {

        }
    }

    public static void logGuide(String guide, String param) {
        try {
            Map<String, Object> mapParam = new IdentityHashMap<String, Object>();
            Iterator<String> iterator;
            JSONObject guideJson = new JSONObject(param);
            iterator = guideJson.keys();
            // Each top-level key of the JSON becomes one parameter of the event named by guide.
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = guideJson.getString(key);
                mapParam.put(key, value);
            }

            TalkingDataGA.onEvent(guide, mapParam);
        }catch(Exception e) {
        }
    }

    public static void logPay(String payType,String param) {
        try {
            JSONObject payJson = new JSONObject(param);
            // payType selects the record: request, rechargesuc, rewardvc, purchase or useitem. Any
            // other value parses the JSON and logs nothing.
            if ("request".equals(payType)) {
                //充值
                String eid = payJson.getString("orderId");
                String iapId = payJson.getString("productId");
                double currencyAmount = payJson.getDouble("price");
                double virtualCurrencyAmount = payJson.getDouble("cash");
                String currencyType = payJson.getString("currencyType");
                // An empty currencyType falls back to USD before the charge request is recorded.
                if (currencyType == null || "".equals(currencyType)) {
                    currencyType = "USD";
                }
                String paymentType = payJson.getString("paymentType");
                TDGAVirtualCurrency.onChargeRequest(eid, iapId, currencyAmount, currencyType, virtualCurrencyAmount, paymentType);
            } else if ("rechargesuc".equals(payType)) {
                //充值成功
                String eid = payJson.getString("orderId");
                TDGAVirtualCurrency.onChargeSuccess(eid);
            } else if ("rewardvc".equals(payType)) {
                //获取虚拟币
                double virtualCurrencyAmount = payJson.getDouble("cash");
                String reason = payJson.getString("reason");
                TDGAVirtualCurrency.onReward(virtualCurrencyAmount, reason);
            } else if ("purchase".equals(payType)) {
                //消耗虚拟币
                String item = payJson.getString("reason");
                int itemNumber = payJson.getInt("count");
                double priceInVirtualCurrency = payJson.getDouble("price");
                // Records an item bought with virtual currency, where reason names the item and
                // price is given in virtual currency.
                TDGAItem.onPurchase(item, itemNumber, priceInVirtualCurrency);
            } else if ("useitem".equals(payType)) {
                //物品消耗
                String item = payJson.getString("reason");
                int itemNumber = payJson.getInt("count");
                TDGAItem.onUse(item, itemNumber);
            }
        } catch (Exception e) {
        }
    }

    public static void logFight(String fightType,String param) {
        // param is used as the mission name. A failure always records the reason fail, and any
        // other fightType is ignored.
        if ("begin".equals(fightType)) {
            //开始副本
            TDGAMission.onBegin(param);
        } else if ("suc".equals(fightType)) {
            // 完成副本
            TDGAMission.onCompleted(param);
        } else if ("fail".equals(fightType)) {
            //副本失败
            TDGAMission.onFailed(param, "fail");
        }
    }
}

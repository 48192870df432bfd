/*
 * Static helpers that read game configuration and device facts. Most getters read a string from
 * the application's manifest meta-data through getMetaDataByKey, which returns an empty string for
 * a missing key, and several log the lookup under the tag "Lua msg". Others return AppActivity
 * fields, ask the Cocos2dx activity for the package and app name, or ask SDKEg for the advertising
 * id. getUniquePsuedoID builds a UUID from build properties. Every call that goes through
 * Cocos2dxHelper.getActivity needs that activity to exist first.
 */
package com.selvodex.sdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.rensara.enyxtd.R;

import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lua.AppActivity;

public class SDKUtil {
	/**
	 * Passes the code straight to AppActivity.initPermission, so the code's meaning is set there.
	 */
	public static void checkPermission(int i){
		AppActivity.initPermission(i);
	}
		
	/**
	 * 获取obb包的路径
	 * @return
	 */
	public static String getObbPath() {
		String mainPath=""; 
		// getMetaDataByKey returns an empty string, never null, for a missing key. So only an
		// explicit "1" in the manifest selects the path, and any other value gives an empty path.
		String tag = getMetaDataByKey("android.platform.sdk.isobb");
		if (tag==null) {
			tag="1";
		}
		if ("1".equals(tag)) {
			mainPath=AppActivity.FATE_OBB_PATH;
		}
		return mainPath;
	}
	
	/**
	 * 获取AppVersionCode
	 * @return
	 */
	public static String getAppVersionCode(){
		// Returns AppActivity's FATE_OBB_VERSION field, not the package's version code.
		return AppActivity.FATE_OBB_VERSION;
	}
	
	/**
	 * 请求SDK名字
	 * @return
	 */
	public static String getPlatformSdkName() {
		// The result is an empty string when the manifest has no such key.
		String name = getMetaDataByKey("android.platform.sdk.name");
		return name;
	}

	/**
	 * 请求渠道名字
	 * @return
	 */
	public static String getPlatformName() {
		String name = getMetaDataByKey("android.platform.name");
		return name;
	}

	/**
	 * 请求渠道id
	 * @return
	 */
	public static String getChannelId() {
       String s = getMetaDataByKey("android.platform.dwChannelId");
       if (s == null) return "";
       return s;
	}

	/**
	 * 请求热更版本
	 * @return
	 */
	public static String getPackVer() {
       String s = getMetaDataByKey("android.platform.packVer");
       if (s == null) return "";
       return s;
	}
	
	/**
	 * 请求热更地址
	 * @return
	 */
	public static String getVersionUrl() {
		String name = getMetaDataByKey("android.platform.versionUrl");
		return name;
	}
	
	/**
	 * 请求数据埋点地址
	 * @return
	 */
	public static String getDataBurUrl() {
		String versionUrl = getMetaDataByKey("android.platform.dataBuriedUrl");
		return versionUrl;
	}
	
	/**
	 * 请求充值埋点地址
	 * @return
	 */
	public static String getPayBurUrl() {
		String versionUrl = getMetaDataByKey("android.platform.payBuriedUrl");
		return versionUrl;
	}
	
	/**
	 * 获得backPackId
	 * @return
	 */
	public static String getBackPackId() {
		String k = getMetaDataByKey("android.platform.backPackId");
		// Logs the value itself, so the lookup result shows in logcat.
		Log.i("Lua msg", "lua msg: getBackPackId: " + k);
		if (k==null) {
			k="";
		}
		return k;
	}

	/**
	 * 获得shareSDKKeySecret
	 * @return
	 */
	public static String getShareSDKKeySecret() {
		String k = getMetaDataByKey("android.platform.shareSDKKeySecret");
		// Only the call is logged here, not the secret's value.
		Log.i("Lua msg", "lua msg: getShareSDKKeySecret");
		if (k==null) {
			k="";
		}
		return k;
	}

	/**
	 * 获得wechatAppId
	 * @return
	 */
	public static String getWechatAppId() {
		String k = getMetaDataByKey("android.platform.wechatAppId");
		Log.i("Lua msg", "lua msg: getWechatAppId: " + k);
		if (k==null) {
			k="";
		}
		return k;
	}

	/**
	 * 获得wechatKeySecret
	 * @return
	 */
	public static String getWechatSecret() {
		String k = getMetaDataByKey("android.platform.wechatKeySecret");
		// As with the share key, only the call is logged and the value is left out.
		Log.i("Lua msg", "lua msg: getWechatSecret");
		if (k==null) {
			k="";
		}
		return k;
	}
	
	public static void printMsg(String str) {
		// Logs at error level, so the message shows even when logcat filters out lower levels.
		Log.e("Lua msg", "lua msg:   " + str);
	}
	
	public static String getPurchaseProductsType() {
		String purchase = getMetaDataByKey("android.platform.productstype");
		// A missing key gives an empty string, which the null check below passes through
		// unchanged.
		Log.i("Lua msg","lua msg: getPurchaseProductsType: " + purchase);
		if(purchase == null) {
			purchase = "";
		}
		return purchase;
	}

	/**
	 * 取得meta值
	 * @param key
	 * @return
	 */
	public static String getMetaDataByKey(String key) {
		// Reads the manifest meta-data again on every call; nothing is cached between calls.
		String value = "";
		String packageName = Cocos2dxHelper.getActivity().getPackageName();
		ApplicationInfo appInfo = null;
		try {
			appInfo = Cocos2dxHelper.getActivity().getPackageManager()
					.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package manager cannot find this package, the stack trace is printed and an
			// empty string is returned.
			return "";
		}
		// Bundle.getString also returns null when the stored value is not a string, for example an
		// integer meta-data value. That case becomes an empty string too.
		value = appInfo.metaData.getString(key);
		if (value == null) {
			return "";
		}
		return value;
	}

	/**
	 * 获取包名
	 */
	public static String getPackageName() {
		return Cocos2dxHelper.getActivity().getPackageName();
	}
	
	/**
	 * 获取设备唯一码
	 */
	public static String getUniquePsuedoID() {
		// Each length modulo 10 is one digit, so the string is "35" followed by six digits. For
		// example, a 7-character BOARD adds '7'.
		String m_szDevIDShort = "35" +
		        (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
		        (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) +
		        (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
		String serial = null;
		try {
		    // Reads Build.SERIAL by reflection. A missing field, or a null value whose toString
		    // throws, falls through to the catch.
		    serial = android.os.Build.class.getField("SERIAL").get(null).toString();
		    // Both int hash codes are sign-extended to longs and become the UUID's high and low
		    // bits. The same build values and serial therefore always give the same id.
		    return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
		} catch (Exception exception) {
		    // With the literal fallback, the id depends only on the build-property digits.
		    serial = "serial"; 
		}
		return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
	}
	
	/**
	 * 获取游戏名
	 */
	public static String getAppName() {
		// Reads the app_name string resource from the running activity.
		return Cocos2dxHelper.getActivity().getResources().getString(R.string.app_name);
	}
	
	/**
	 * Google play 广告ID
	 * */
	public static String getGoogleAAID() {
		String id = SDKEg.getInstance().getGoogleAAId();
		// Normalizes a null id from SDKEg to an empty string, matching the other getters.
		if (id == null) {
		   id = "";
		}
		return id;
	}
}

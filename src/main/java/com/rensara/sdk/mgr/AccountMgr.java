/*
 * Keeps a list of saved login entries, each holding an account name, two password fields and a
 * type, and stores them in per-index keys through EGFileUtils. getInstance creates the single
 * manager and loads the list from storage once; after that the in-memory list is the working copy.
 * Each method that changes the list (setDefault, delDefaultPwd, addDefault, removeAt) then calls
 * save, which rewrites every entry and the stored count. The entry at index 0 is the default, and
 * entries with an empty or null name are dropped on both load and save.
 */
package com.rensara.sdk.mgr;

import android.content.Context;

import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.utils.EGFileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AccountMgr {
	/**
	 * Created and filled from storage on the first getInstance call only; later changes are
	 * written out but never read back in.
	 */
	private static AccountMgr mInstance = null;
	
	/**
	 * Index 0 is the default entry; setDefault and addDefault move an entry to the front.
	 */
	public List<Account> mAccounts;
    
    public static AccountMgr getInstance(){
    	if(mInstance==null){
    		mInstance = new AccountMgr();
    		mInstance.load();
    	}
    	return mInstance;
    }
    
    public static Context getContext(){
        Context context = EGSDKImpl.getInstance().getContext();
        return context;
    }
    
    private void load() {
		Context context = getContext();
		// The stored count defaults to 0, so nothing stored gives an empty list rather than null.
		int currCount = EGFileUtils.readInt(context, EGFileUtils.EG_ACC_CURSOR, 0);
		mAccounts = new ArrayList<Account>();
		for (int i = 0; i < currCount; i++) {
			String currAccount_name = EGFileUtils.readString(context, EGFileUtils.EG_SDK_LOGIN_NAME + i);
			String currAccount_pwd = EGFileUtils.readString(context, EGFileUtils.EG_SDK_LOGIN_OLDPWD+ i);
			String currAccount_pwd_new = EGFileUtils.readString(context, EGFileUtils.EG_SDK_LOGIN_NEWPWD + i);
			String currAccount_type = EGFileUtils.readString(context, EGFileUtils.EG_ACC_LOGIN_TYPE + i);
			// Blank names are skipped, so the list can end up shorter than the stored count.
			if (currAccount_name != null && currAccount_name.length() >= 1) {
				Account currAccount = new Account(currAccount_name, currAccount_pwd, currAccount_pwd_new, currAccount_type);
				mAccounts.add(currAccount);
			}
		}
	}
    
    public void save() {
		Context context = getContext();
		// A null list wipes all stored prefs through clearPrefs instead of writing entries.
		if(mAccounts==null){
			EGFileUtils.clearPrefs(context);
			return;
		}
		// Counts only the entries written, so indices stay contiguous: [A, "", B] is stored as A
		// at 0 and B at 1 with count 2. Keys above the new count are left in storage, but load
		// stops at the count and never reads them.
		int currCount = 0;
		for (int i = 0; i < mAccounts.size(); i++) {
			if (mAccounts.get(i).account != null && mAccounts.get(i).account.length() >= 1) {
				EGFileUtils.saveString(context, EGFileUtils.EG_SDK_LOGIN_NAME + currCount, mAccounts.get(i).account);
				EGFileUtils.saveString(context, EGFileUtils.EG_SDK_LOGIN_OLDPWD + currCount, mAccounts.get(i).old_pwd);
				EGFileUtils.saveString(context, EGFileUtils.EG_SDK_LOGIN_NEWPWD + currCount, mAccounts.get(i).new_pwd);
				EGFileUtils.saveString(context, EGFileUtils.EG_ACC_LOGIN_TYPE + currCount, mAccounts.get(i).type);
				currCount++;
			}
		}
		EGFileUtils.saveInt(context, EGFileUtils.EG_ACC_CURSOR, currCount);
	}
    
    public Account getDefault(){
		if(mAccounts.size()<=0){
			return null;
		}else{
			return mAccounts.get(0);
		}
	}; 
	
    public void setDefault(int index){
		// Index 0 is already the default and is ignored. Example: [A, B, C] with setDefault(2)
		// becomes [C, A, B].
		if(index>0&&index<mAccounts.size()){
			Account account = mAccounts.get(index);
			mAccounts.remove(index);
			mAccounts.add(0, account);
			save();
		}
	};
	
    public void delDefaultPwd(){
		Account account = getDefault();
		account.new_pwd = "";
		account.old_pwd = "";
		save();
	};
	
    public void addDefault(Account account){
		// Every entry with the same name is removed before the new one is put first. Example: [A,
		// B] with addDefault(B') gives [B', A].
		if(mAccounts.size()>0&&mAccounts.get(0).account!=null&&account.account!=null&&mAccounts.get(0).account.contentEquals(account.account)){
			mAccounts.remove(0);
		}
		for (Iterator<Account> iterator = mAccounts.iterator(); iterator.hasNext();) {
			Account account2 = iterator.next();
			if(account2==null||account2.account==null){
				continue;
			}
			if(account2.account.contentEquals(account.account)){
				iterator.remove();
			}
		}
		mAccounts.add(0,account);
		save();
	};

    public void removeAt(int index){
    	if(mAccounts==null){
    		return;
    	}
		if(index>=mAccounts.size()){
			return;
		}
		mAccounts.remove(index);
		save();
	};

    public Account getAt(int index){
    	if(mAccounts==null||mAccounts.size()<=0){
    		return null;
    	}
        return mAccounts.get(index);
    };

    public int getAccCnt(){
        return mAccounts.size();
    };

    /**
     * Returns the first match, which is the one nearest the default.
     */
    public Account getByName(String name){
    	if(mAccounts==null||name==null){
    		return null;
    	}
    	for (Iterator<Account> iterator = mAccounts.iterator(); iterator.hasNext();) {
			Account account = iterator.next();
			if(account!=null&&account.account!=null&&account.account.contentEquals(name)){
				return account;
			}
		}
        return null;
    };
    
	public static class Account{
		public String account;
		public String old_pwd;
		public String new_pwd;
		public String type;
		public Account(){
			this.account = null;
			this.old_pwd = null;
			this.new_pwd = null;
			this.type = null;
		}
		public Account(String account,String old_pwd,String new_pwd,String type){
			this.account = account;
			this.old_pwd = old_pwd;
			this.new_pwd = new_pwd;
			this.type = type;
		}
	}
	
}

// Stand-in for TalkingData's TDGAAccount: keeps the current account and records each change.
package com.tendcloud.tenddata;

import android.content.Context;

public class TDGAAccount {
    public enum AccountType { REGISTERED }

    private static TDGAAccount sAccount;
    public final String accountId;
    public AccountType type;
    public String name;
    public String server;
    public int level;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        sAccount = new TDGAAccount(accountId);
        TalkingDataGA.record("setAccount " + accountId);
        return sAccount;
    }

    public static TDGAAccount getTDGAccount(Context context) {
        return sAccount;
    }

    public void setAccountType(AccountType type) {
        this.type = type;
        TalkingDataGA.record("setAccountType " + type);
    }

    public void setAccountName(String name) {
        this.name = name;
        TalkingDataGA.record("setAccountName " + name);
    }

    public void setGameServer(String server) {
        this.server = server;
        TalkingDataGA.record("setGameServer " + server);
    }

    public void setLevel(int level) {
        this.level = level;
        TalkingDataGA.record("setLevel " + level);
    }
}

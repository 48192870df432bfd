/*
 * Turns a numeric page id into a new fragment for the SDK dialog. Ids 101–103 and 1103–1105 build
 * login, password-recovery and bind-tip screens. Ids 2101–2107 build payment screens and two
 * binding screens. Each call returns a fresh instance, so no fragment is shared between dialogs.
 * An unknown id returns null, and the caller has to handle that.
 */
package com.rensara.sdk.mgr;

import com.rensara.sdk.fragment.BaseFragment;
import com.rensara.sdk.fragment.LoginBandAllFragment;
import com.rensara.sdk.fragment.LoginBandTipsFragment;
import com.rensara.sdk.fragment.LoginBandingEGAccountFragment;
import com.rensara.sdk.fragment.LoginBandingEmailFragment;
import com.rensara.sdk.fragment.LoginEntryNewFragment;
import com.rensara.sdk.fragment.LoginFindPwdByEmailFragment;
import com.rensara.sdk.fragment.LoginNewLoginFragment;
import com.rensara.sdk.fragment.LoginRegNewFragment;
import com.rensara.sdk.fragment.PayBandingEGAccountFragment;
import com.rensara.sdk.fragment.PayBandingSucceseFragment;
import com.rensara.sdk.fragment.PayChoosePaymentFragment;
import com.rensara.sdk.fragment.PayEGPointInputPwdFragment;
import com.rensara.sdk.fragment.PayRechargeEGPointNewFragment;

public class FragmentFactory {
    public static BaseFragment createNewFragment(int resPage) {
        BaseFragment fragment = null;
        switch (resPage) {
            case 101:
                fragment = new LoginEntryNewFragment();
                break;
            case 102:
                fragment = new LoginNewLoginFragment();
                break;
            case 103:
                fragment = new LoginRegNewFragment();
                break;
            case 1103:
                fragment = new LoginFindPwdByEmailFragment();
                break;
            //绑定提示
            case 1104:
                fragment = new LoginBandTipsFragment();
                break;
            //绑定all
            case 1105:
                fragment = new LoginBandAllFragment();
                break;

            case 2101:
                fragment = new PayChoosePaymentFragment();
                break;
            case 2102:
                fragment = new PayEGPointInputPwdFragment();
                break;
            case 2103:
                fragment = new PayBandingSucceseFragment();
                break;
            case 2104:
                fragment = new PayRechargeEGPointNewFragment();
                break;
            case 2105:
                fragment = new PayBandingEGAccountFragment();
                break;
            // 2106 and 2107 build login-side binding fragments even though they sit among the 21xx
            // payment ids.
            case 2106:
                fragment = new LoginBandingEGAccountFragment();
                break;

            case 2107:
                fragment = new LoginBandingEmailFragment();
                break;
            // Any other id leaves fragment null, and null is what gets returned.
            default:
                break;
        }
        return fragment;
    }

}

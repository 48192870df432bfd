/*
 * Turns numeric result codes from the SDK's server calls into user-facing text. getStringByCode
 * picks a string-resource name for each known code and reads it through RUtils, so translations
 * come from the app's resources. Codes it does not list get a generic prefix followed by the
 * number. Some constants are public for callers to compare against; the rest exist only for the
 * switch.
 */
package com.rensara.utils;

import android.app.Activity;

public class StateCodeUtil {

    /**
     * Negative values are client-side or generic failures, 0 is success, and positive values are
     * specific server errors grouped by range.
     */
    public static final int NO_NETWORK = -200;//无网络
    public static final int SERVER_ERROR = -1;//异常
    private static final int PARAM_ERROR = -2;//参数传递异常
    private static final int NETWORK_ERROR = -3;//网络异常
    private static final int SWITCH_OFF = -4;//接口关闭
    private static final int DATA_INCONSISTENCY = -5;//数据不一致

    public static final int OPERATOR_SUCCESS = 0;//操作成功

    private static final int LONGIN_PARAM_ERROR = 2001;//登录参数错误
    private static final int USER_NO_EXISTS_ERROR = 2002;//账号不存在
    private static final int ALEADY_EXISTED = 2003;//账号已存在
    private static final int USERNAME_ALEADY_EXISTED = 2004;//账号已存在
    private static final int EMAIL_ALEADY_EXISTED = 2006;//邮箱已存在
    public static final int PWD_ERROR = 2007;//密码错误
    private static final int USER_TYPE_ERROR = 2008;//账号类型错误
    private static final int ACCESSTOKEN_ERROR = 3000;//token错误

    public static final int ALREADY_BINDED = 2009;//已绑定
    public static final int NOT_BIND_EGACCOUNT = 2010;//未绑定EG账号

    public static final int NOT_BIND_EMAIL = 2016;//未绑邮箱
    private static final int EMAIL_ERRRO = 2017;//邮箱错误
    public static final int WRONG_LOGIN_ENTRANCE = 2022;//登录入口不对
    private static final int BLACKLIST_LIMIT = 2019;//黑名单限制操作
    private static final int THIRD_ALREADY_BINDED = 2027;//第三方账号已被绑定
    private static final int ALREADY_BINDED_THIRD = 2028;//当前账号已经绑定过第三方
    public static final int JUST_ONE_THIRD_LEFT = 2029;//当前需要解绑的第三方信息为本账号仅剩的一个第三方，账号的唯一登录方式

    private static final int ACC_ALREADY_BINDED_MAIL = 2026;//账号已绑定过邮箱，无法再次绑定邮箱

    private static final int NO_SUCH_APPINFO = 4008;//应用信息不存在
    private static final int SIGN_ERROR = 3001;//签名错误
    private static final int GOOGLE_VERIFY_ERROR = 4010;//验证不通过
    private static final int EG_NOT_ENOUGH = 4003;//币不足
    private static final int GOODS_PAY_FAIL = 4012;//支付失败
    private static final int GOODS_PRICE_NOT_SET = 4017;//商品未设置价格
    public static final int NO_GOOGLE_KEY = 4018;//未配置google key

    /**
     * Switch labels must be distinct constants, so giving a new constant the value of an existing
     * case stops compilation rather than silently shadowing it.
     */
    public static String getStringByCode(Activity mActivity, int code){
        String strResult;

        switch (code){
            case NO_NETWORK:
                strResult = getString(mActivity, "eg_new_string_network_error");
                break;

            case OPERATOR_SUCCESS:
                strResult = getString(mActivity,"eg_new_string_operator_success");
                break;

            case LONGIN_PARAM_ERROR:
                strResult = getString(mActivity,"eg_new_string_login_param_error");
                break;

            case USER_NO_EXISTS_ERROR:
                strResult = getString(mActivity,"eg_new_string_user_unexist_error");
                break;

            // 2003 and 2004 both show the same "account exists" text.
            case ALEADY_EXISTED:
            case USERNAME_ALEADY_EXISTED:
                strResult = getString(mActivity,"eg_new_string_user_exist_error");
                break;

            case EMAIL_ALEADY_EXISTED:
                strResult = getString(mActivity,"eg_new_string_email_exist");
                break;

            case PWD_ERROR:
                strResult = getString(mActivity,"eg_new_string_password_error");
                break;

            case USER_TYPE_ERROR:
                strResult = getString(mActivity,"eg_new_string_usertype_error");
                break;

            case ALREADY_BINDED:
                strResult = getString(mActivity,"eg_new_string_already_bind");
                break;

            case EMAIL_ERRRO:
                strResult = getString(mActivity,"eg_new_string_email_error");
                break;

            case NOT_BIND_EGACCOUNT:
                strResult = getString(mActivity,"eg_new_string_need_bind_egaccount");
                break;

            case BLACKLIST_LIMIT:
                strResult = getString(mActivity,"eg_new_user_blacklist_limit");
                break;

            case NO_SUCH_APPINFO:
                strResult = getString(mActivity,"eg_new_string_no_such_appinfo");
                break;


            case ACCESSTOKEN_ERROR:
                strResult = getString(mActivity,"eg_new_string_access_token_error");
                break;

            case GOOGLE_VERIFY_ERROR:
                strResult = getString(mActivity,"eg_new_string_google_verify_not_pass");
                break;

            case ACC_ALREADY_BINDED_MAIL:
                strResult = getString(mActivity,"eg_new_user_acc_already_banded_email_tips");
                break;

            case ALREADY_BINDED_THIRD:
                strResult = getString(mActivity,"eg_new_string_already_bind_third");
                break;

            case THIRD_ALREADY_BINDED:
                strResult = getString(mActivity,"eg_new_string_third_already_binded");
                break;

            case GOODS_PAY_FAIL:
                strResult = getString(mActivity,"eg_new_string_google_pay_fail_error");
                break;

            case GOODS_PRICE_NOT_SET:
                strResult = getString(mActivity,"eg_new_string_dbgoods_price_isnull");
                break;

            case EG_NOT_ENOUGH:
                strResult = getString(mActivity,"eg_new_string_eg_not_enough");
                break;

            case NOT_BIND_EMAIL:
                strResult = getString(mActivity,"eg_new_string_not_binding_email_error");
                break;

            //fb登录提示
            case 2:
                // Code 2 is matched as a bare literal with no named constant; none of the named
                // constants share that value.
                strResult = getString(mActivity,"eg_new_error_get_fb_login_tips");
                break;

            // Any code without its own case lands here. These include -1, 2022, 2029, 3001 and
            // 4018, which are declared above but not listed in the switch. Code 5000 shows the
            // generic prefix text followed by "5000".
            default:
                strResult = getString(mActivity,"eg_new_code_error_public_tips") + code;
                break;
        }

        return strResult;
    }

    /**
     * Every message passes through RUtils, so a missing resource name throws instead of returning
     * empty text.
     */
    private static String getString( Activity mActivity, String resName) {
        return RUtils.getString(mActivity,resName);
    }
}

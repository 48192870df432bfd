/*
 * Hosts the SDK's account and payment screens as fragments inside one untitled, dialog-style
 * activity. onCreate sizes the dialog box from screen density and orientation and binds the
 * Facebook and Google helpers to this activity. Only on a fresh start does it read the "Action"
 * extra to pick the first fragment. createFragmentForDialog maps each action string to a factory
 * id and a push mode for switchDialog. switchDialog records history in a back stack and hands the
 * fragment to updateAllFragment, which swaps it into the frame. The static instance lets other
 * code reach the live dialog, and goBack pops the stack to return to an earlier screen.
 */
package com.rensara.sdk.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.fragment.BaseFragment;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.FragmentFactory;
import com.rensara.sdk.third.facebook.Fb;
import com.rensara.sdk.third.firebase.FirebaseEvent;
import com.rensara.sdk.third.google.Gp;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;

import java.util.Stack;

@SuppressLint("NewApi")
@TargetApi(9)
public class NewMainDialogActivity extends FragmentActivity {

    protected static final String TAG = "NewMainLoginActivity";

    /**
     * Assigned in onCreate, so getInstance returns the most recently created dialog, or null
     * before the first one.
     */
    private static NewMainDialogActivity mInstance = null;// activity单例

    /**
     * Fragment now in the frame; updateAllFragment removes it before showing the next one, and
     * switchDialog pushes it when push is 2 or more.
     */
    private BaseFragment mLastFrag;
    /**
     * Created in onCreate and set to null in onDestroy; its top entry is the screen goBack leaves.
     */
    private Stack<BaseFragment> stack = null;// 维护一个栈来记录可返回的Fragment
    private FragmentManager fragmentManager;

    public static NewMainDialogActivity getInstance() {
        return mInstance;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);
        setContentView(RUtils.getLayoutId(this, "eg_new_account_fragment_layout"));
        // Set before changeDialogSize runs, because the resource lookups there and in
        // changePaymentDialogHeader pass mInstance.
        mInstance = this;

        EGSDKMgr.getInstance().addActivity(mInstance);

        stack = new Stack<BaseFragment>();
        fragmentManager = getSupportFragmentManager();
        // Must follow setContentView, since it looks up the container view inside the inflated
        // layout.
        changeDialogSize();
        Fb.getInstance().setActivity(NewMainDialogActivity.this);
        Gp.getInstance().setActivity(NewMainDialogActivity.this);
        Gp.getInstance().init(NewMainDialogActivity.this);
        FirebaseEvent.getInstance().initFirebase(NewMainDialogActivity.this);

        // On recreation the saved state is non-null, and no initial fragment is created here.
        if (savedInstanceState == null) {// 第一次创建Activity的时候加载一个Fragment
            parseIntent(getIntent());
        }

    }

    /**
     * 解析Intent中的"Action",并创建对应的Fragment
     *
     * @param intent
     */
    private void parseIntent(Intent intent) {
        createFragmentForDialog(intent.getStringExtra("Action"));
    }

    /**
     * 返回到上一个Fragment,栈中不足两个元素时不做处理
     */
    public void goBack() {

        // Needs the current entry plus one below it; with zero or one entry the call does nothing.
        if (stack.size() >= 2) {
            stack.pop();
            // peek leaves the new top on the stack, so it stays the current entry for a later
            // goBack.
            updateAllFragment(stack.peek());
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not walk the fragment stack; after default handling, the game's login callback
        // gets EG_CODE_CANCEL with a null user.
        super.onBackPressed();
        EGSDKImpl.getInstance().setUserCancelCallback();
    }

    /**
     * push 0 shows the fragment without touching history, 1 pushes only the new fragment, and 2 or
     * more also pushes the fragment being left. For example, "Login" (push 0) followed by "Email"
     * (push 2) gives stack [Login, Email], so goBack shows Login again.
     */
    public void switchDialog(int target, int push) {
        BaseFragment newFragment = FragmentFactory.createNewFragment(target);

        // On the first switch there is no current fragment to record.
        if (push > 1 && mLastFrag != null) {
            stack.add(mLastFrag);
        }
        if (push > 0) {
            stack.add(newFragment);
        }
        // Runs for every push mode, so the new fragment is always shown even when nothing is
        // recorded.
        updateAllFragment(newFragment);
    }

    /**
     * 创建对应Fragment,在这里使用工厂模式创建,这个作为创建的统一访问入口
     *
     * @param intentAction 传递过来的Fragment类型Action
     */
    public void createFragmentForDialog(String intentAction) {
        EGUtil.log(TAG, TAG + "--------->" + intentAction);
        // A null action recurses once as "Login". A string matching no branch shows nothing, and
        // the frame keeps whatever it had.
        if (intentAction == null) {// action为null时默认按"Login"处理
            createFragmentForDialog("Login");
        } else if (intentAction.contentEquals("Loginentry")) {
            switchDialog(101, 0);
        } else if (intentAction.contentEquals("Login")) {
            switchDialog(102, 0);
        } else if (intentAction.contentEquals("Reg")) {
            switchDialog(103, 0);
        } else if (intentAction.equals("Email")) {
            switchDialog(1103, 2);
        } else if (intentAction.equals("GooglePay")) {
            // Only the GooglePay action swaps the header background, and it does so before the
            // fragment appears.
            changePaymentDialogHeader();
            switchDialog(2101, 0);
        } else if (intentAction.equals("EGPointEnoughPay")) {
            switchDialog(2102, 0);
        } else if (intentAction.equals("BandingSuccess")) {
            switchDialog(2103, 0);
        } else if (intentAction.equals("Recharge")) {
            switchDialog(2104, 0);
        } else if (intentAction.equals("PayBanding")) {
            switchDialog(2105, 0);
        } else if (intentAction.equals("BindAccount")) {
            switchDialog(2106, 1);
        } else if (intentAction.equals("BindEmail")) {
            switchDialog(2107, 0);
        } else if (intentAction.equals("BindTips")) {
            switchDialog(1104, 1);
        } else if (intentAction.equals("BindAll")) {
            switchDialog(1105, 2);
        }
    }

    private void changePaymentDialogHeader() {
        Drawable bg = RUtils.getDrawable(mInstance, "eg_new_pay_bg");
        LinearLayout ll = (LinearLayout) findViewById(RUtils.getViewId(mInstance, "eg_new_account_login_ll"));
        ll.setBackground(bg);
    }

    /**
     * 根据传递过来的参数替换当前Acvitity的中展示的Fragment
     *
     * @param frag 要替换成的新的Fragment
     */
    private void updateAllFragment(BaseFragment frag) {
        // One transaction removes the old fragment and replaces the frame content; a null frag
        // only clears the frame.
        FragmentTransaction tx = fragmentManager.beginTransaction();
        if (mLastFrag != null) {
            tx.remove(mLastFrag);
        }
        mLastFrag = frag;
        if (mLastFrag != null) {
            tx.replace(RUtils.getViewId(mInstance, "eg_new_account_login_frame"), frag);
        }
        // Allows the commit even after state has been saved, such as from a network callback; the
        // change is then not kept if the activity is restored.
        tx.commitAllowingStateLoss();
    }

    /**
     * 根据横竖屏改变弹出的对话框的大小
     */
    private void changeDialogSize() {

        LinearLayout ll = (LinearLayout) findViewById(RUtils.getViewId(mInstance, "eg_new_account_login_ll"));
        EGUtil.log(TAG, TAG + "--------->" + "changeDialogSize");
        // The cast holds only while the layout places this LinearLayout directly inside a
        // FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ll.getLayoutParams();
        float density = getDensity();
        // Converts dp to pixels and rounds with +0.5. At density 2.0 this gives 294*2+0.5 = 588.5,
        // which becomes 588 px high; width is 640 px in portrait or 836 px in landscape.
        layoutParams.height = (int) (294 * density + 0.5f);
        if (isPortrait()) {
            layoutParams.width = (int) (320 * density + 0.5f);
        } else {
            layoutParams.width = (int) (418 * density + 0.5f);
        }
        ll.setLayoutParams(layoutParams);
    }

    private float getDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in flows started from this dialog return their results here, so both helpers must
        // receive them.
        Fb.getInstance().onActivityResult(requestCode, resultCode, data);
        Gp.getInstance().onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onDestroy() {
        if (stack != null) {
            stack = null;
        }

        // Points the Facebook and Google helpers back at the activity given to EGSDKImpl.init, so
        // later callbacks do not target this finished dialog.
        Fb.getInstance().setActivity(EGSDKImpl.getInstance().getContext());
        Gp.getInstance().setActivity(EGSDKImpl.getInstance().getContext());
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Google helper's start and stop follow this activity's visible lifetime.
        Gp.getInstance().onStart();
    }

    @Override
    protected void onStop() {
        Gp.getInstance().onStop();
        super.onStop();
    }


    /**
     * With clearStack true, goBack can no longer return to screens shown before this call.
     */
    public void createFragmentForDialog(String intentAction, boolean clearStack) {
        if (clearStack) {
            stack.clear();
        }
        createFragmentForDialog(intentAction);
    }


    private boolean isPortrait() {
        // Only ORIENTATION_PORTRAIT counts as portrait; landscape and undefined both get the wide
        // size.
        int or = getResources().getConfiguration().orientation;
        if (or == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        return false;

    }

}

/*
 * Shows the current EG point balance with two buttons. The recharge button opens H5PayActivity and
 * finishes the host activity. The close button steps back in the pay view. The balance line fills
 * the "+++" placeholder of a string template with NetWorkMgr.egpoint.
 */
package com.rensara.sdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensara.sdk.activity.H5PayActivity;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.RUtils;

public class PayRechargeEGPointNewFragment extends BaseFragment {
    private View view;
    private TextView egpointTv;
    private Button rechargeBtn;
    private Activity mActivity;
    private ImageButton closeBtn;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_pay_gamepay_notenough_fragment_layout"), null);
        // This is set before the getView calls, because getView resolves ids with it.
        mActivity = getActivity();
        egpointTv = (TextView) getView("eg_new_pay_eg_dian_tv");
        rechargeBtn = (Button) getView("eg_new_pay_recharge2h5_btn");
        closeBtn = (ImageButton) getView("eg_new_gamepay_close_img");
        return view;
    }

    private View getView(String name) {
        // Resolves the id from a resource name and searches the inflated layout for it.
        return view.findViewById(RUtils.getViewId(mActivity, name));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The balance is shown before the listeners are attached, and both need the widget fields
        // set in onCreateView.
        initDatas();
        initListeners();
    }

    private void initListeners() {
        rechargeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, H5PayActivity.class);
                context.startActivity(intent);
                // Finishing the host activity after starting the recharge page means that
                // returning from that page does not come back to this screen.
                context.finish();
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EGSDKMgr.getInstance().showPayviewByBack(mActivity);
            }
        });
    }

    private void initDatas() {
        // The balance is read once, when the screen is created, so the text is not refreshed while
        // the screen stays open.
        String egpointTvText = RUtils.getString(context, "eg_new_pay_tv_eg_dian").replace("+++", NetWorkMgr.egpoint);
        egpointTv.setText(egpointTvText);
    }
}

/*
 * Shows the binding-success screen; its one button asks the dialog activity to build the next
 * fragment.
 */
package com.rensara.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.utils.RUtils;

public class PayBandingSucceseFragment extends BaseFragment {
    private Button payContinue;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_pay_gamepay_banding_fragment_layout"), null);
        payContinue = (Button) view.findViewById(RUtils.getViewId(context, "eg_new_pay_banding_success_btn"));
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is attached here, after onCreateView has set payContinue.
        initListeners();
    }


    private void initListeners() {
        payContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands off to the shared NewMainDialogActivity instance and names the next
                // fragment by the string key "GooglePay".
                NewMainDialogActivity.getInstance().createFragmentForDialog("GooglePay");
            }
        });
    }

}

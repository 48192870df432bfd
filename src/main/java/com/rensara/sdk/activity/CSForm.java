/*
 * Collects a subject and a message from the user and posts them through the network manager. A
 * watcher on the content field keeps a live character counter displayed against 2000, and close
 * and cancel both just finish the screen. Confirm rejects an empty subject or content with a
 * toast; otherwise it sends both strings and, when the callback arrives, shows a success toast for
 * code 0 or a failure toast for any other code, then finishes the screen in either case.
 */
package com.rensara.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.RUtils;
import com.rensara.utils.UiUtil;

public class CSForm
  extends BaseActivity
{
  private static final String TAG = "CSForm";
  private EditText mSubject;
  private EditText mContent;
  private TextView mCount;
  protected ImageButton cancelBtn;
  protected ImageButton confirmBtn;
  protected ImageButton closeBtn;
  protected Activity mActivity;
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setContentView(RUtils.getLayoutId(this, "eg_new_csform"));
    
    this.mActivity = this;
    
    initViews();
    initListener();
  }
  
  private void initViews()
  {
    this.mSubject = ((EditText)getView("csform_edit_subject"));
    this.mContent = ((EditText)getView("csform_edit_content"));
    
    this.cancelBtn = ((ImageButton)getView("eg_new_csform_cancel_img"));
    this.confirmBtn = ((ImageButton)getView("eg_new_csform_confirm_img"));
    this.closeBtn = ((ImageButton)getView("eg_new_csform_close_img"));
    
    this.mCount = ((TextView)getView("csform_tv_count"));
  }
  
  private void initListener()
  {
    this.mContent.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable s) {}
      
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // Counts UTF-16 chars, so typing "abc" shows "3/2000"; the 2000 is display text only and
        // nothing here stops longer input.
        CSForm.this.mCount.setText(s.length() + "/2000");
      }
    });
    this.closeBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        CSForm.this.finish();
      }
    });
    this.cancelBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        CSForm.this.finish();
      }
    });
    this.confirmBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        String subject = CSForm.this.mSubject.getText().toString();
        String content = CSForm.this.mContent.getText().toString();
        // Whitespace-only input counts as filled in, since TextUtils.isEmpty does not trim.
        if ((TextUtils.isEmpty(subject)) || (TextUtils.isEmpty(content))) {
          UiUtil.showToast(CSForm.this.mActivity, 
            RUtils.getString(CSForm.this.mActivity, "eg_csform_confirm_error"));
        } else {
          NetWorkMgr.getInstance().doPostCSFormContent(subject, content, new NetWorkMgr.EGNetCallBack()
          {
            public void onResult(int code, NetWorkMgr.NetworkResult result)
            {
              // Only code 0 counts as success; the result object is not read.
              if (code == 0) {
                UiUtil.showToast(CSForm.this.mActivity, 
                  RUtils.getString(CSForm.this.mActivity, "eg_csform_confirm_success"));
              } else {
                UiUtil.showToast(CSForm.this.mActivity, 
                  RUtils.getString(CSForm.this.mActivity, "eg_csform_confirm_failed"));
              }
              // The screen closes after either toast, so after a failure the user must reopen the
              // form to send again.
              CSForm.this.mActivity.finish();
            }
          });
        }
      }
    });
  }
  
  private View getView(String idName)
  {
    // Views are resolved by resource name through RUtils rather than through generated R ids.
    return this.mActivity.findViewById(RUtils.getViewId(this.mActivity, idName));
  }
  
  protected void onDestroy()
  {
    super.onDestroy();
  }
}

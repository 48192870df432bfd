/*
 * Shows, retitles and closes non-cancelable Android progress dialogs, with each helper absorbing
 * failures instead of throwing. The show overloads build and display a dialog and return it, or
 * return null if construction or display throws. Callers pass that result to setText or dismiss,
 * and both return early on null, so a failed show needs no separate check.
 */
package com.selvodex.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ProgressUtil {

	public static ProgressDialog show(Context context, String title, String message) {
		try {
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setTitle(title);
			dialog.setMessage(message);
			// The back key and outside taps cannot close the dialog, so the caller must end it
			// with dismiss.
			dialog.setCancelable(false);
			dialog.show();
			
			return dialog;
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static ProgressDialog show(Context context, int title, int message) {
		try {
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setTitle(title);
			// The message resource is resolved through the context, so an invalid id throws here
			// and this overload returns null.
			dialog.setMessage(context.getText(message));
			dialog.setCancelable(false);
			dialog.show();
			
			return dialog;
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public static void setText(ProgressDialog dlg, String title, String msg) {
		if(dlg == null) return;
		if(title != null) dlg.setTitle(title);
		if(msg != null) dlg.setMessage(msg);
	}
	
	public static void dismiss(ProgressDialog dlg) {
		if(dlg == null) return;
		// Returns early when the dialog is hidden or has no window, so dismiss is tried only on a
		// live dialog; the catch below absorbs any other failure.
		if(dlg.isShowing() == false || dlg.getWindow() == null) return;
		
		try {
			dlg.dismiss();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static ProgressDialog show(Context context,
			int title,
			int message,
			DialogInterface.OnCancelListener l) {
		
		try {
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setTitle(title);
			dialog.setMessage(context.getText(message));
			dialog.setCancelable(false);
			// Because the dialog is not cancelable, this listener runs only when code calls
			// cancel() on the dialog.
			dialog.setOnCancelListener(l);
			dialog.show();
			
			return dialog;
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	public static void setText(ProgressDialog dlg, String title, String msg, 
			DialogInterface.OnCancelListener l) {
		if(dlg == null) return;
		if(l != null) dlg.setOnCancelListener(l);
		if(title != null) dlg.setTitle(title);
		if(msg != null) dlg.setMessage(msg);
	}
	
}

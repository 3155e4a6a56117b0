/*
 * Lets the user ask for either the password or the login name to be recovered by email. The
 * boolean "restorePassword" argument, read when the activity is created, picks which one. A tap on
 * submit checks only that the field is not empty, disables it and runs RestoreAsync, which calls
 * the Controller singleton in the background. The isProgressShown flag is shared between the task
 * and the lifecycle, so a dialog dropped in onPause is shown again in onResume while a request is
 * still running. Success shows a confirmation dialog that returns to the login page, and an error
 * is shown as a toast.
 */
package com.renrivex.antidepression.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.renrivex.antidepression.LoginActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.api.Controller;
import com.renrivex.antidepression.util.AsyncTask;

public class ForgotPassFragment extends Fragment {
	
	private View mSubmitButton;
	private EditText mEmail;
	/**
	 * True from onPreExecute to onPostExecute, and kept across pause and resume so that
	 * showProgress can tell a request is still pending.
	 */
	private boolean isProgressShown = false;
	private boolean restorePassword = true;
	private ProgressDialog mProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_forgot, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((LoginActivity)getActivity()).setHeaderLogin(getString(R.string.login_title));
		// getArguments must be non-null here. A missing key reads as false, which selects login
		// recovery.
		restorePassword = getArguments().getBoolean("restorePassword");
		//restore password or restore login
		mEmail = (EditText) getView().findViewById(R.id.forget_email);
		mSubmitButton = getView().findViewById(R.id.submit);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = mEmail.getText().toString();
				if(checkMail(email)) {
					// Disabled so the address cannot be edited or sent again while a request runs;
					// onPostExecute enables it again.
					mEmail.setEnabled(false);
					new RestoreAsync().execute(email);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		showProgress();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		stopProgress();
	}
	
	/**
	 * The null check stops a second dialog from being stacked when both onPreExecute and onResume
	 * call this.
	 */
	private void showProgress() {
        if (isProgressShown && mProgress == null) {
            mProgress = ProgressDialog.show(getActivity(), null, null, true);
        }
    }
	
	private void stopProgress() {
	    if (mProgress != null) {
	        mProgress.dismiss();
	        mProgress = null;
	    }
	}
	
	private class RestoreAsync extends AsyncTask<String, Void, Controller.Response> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isProgressShown = true;
			showProgress();
		}

		@Override
		protected Controller.Response doInBackground(String... params) {
			String email = params[0];
			Controller contoller = Controller.getInstance();
			Controller.Response resp;
			// Read on the background thread; it is set only in onActivityCreated, before any task
			// can start.
			if(restorePassword) {
				resp = contoller.restorePassword(email);
			} else {
				resp = contoller.restoreLogin(email);
			}
			return resp;
		}
		
		@Override
	    protected void onPostExecute(Controller.Response result) {
			mEmail.setEnabled(true);
			isProgressShown = false;
            stopProgress();
			try {
				// A null error counts as success, whatever the response body holds.
				if(result.getError() == null) { //confirm
					showConfirm();
				} else {
					Toast.makeText(getActivity(), result.getError(), Toast.LENGTH_LONG).show();
				}
			} catch(Exception e) {
				
			}
		}
	}
	
	/**
	 * Both OK and cancelling the dialog lead back to the login page, so the user does not stay on
	 * this form after success.
	 */
	private void showConfirm() {
		new AlertDialog.Builder(getActivity())
		.setMessage(R.string.forget_confirm)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((LoginActivity)getActivity()).setLoginPage();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				((LoginActivity)getActivity()).setLoginPage();
			}
		}).create().show();
	}
	
	/**
	 * Example: null and "" give false, while " " gives true because the text is not trimmed.
	 */
	private boolean checkMail(String email) {
		if(email != null && email.length() > 0) {
			return true;
		}
		return false;
	}

}

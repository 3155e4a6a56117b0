package com.renrivex.antidepression;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.renrivex.antidepression.fragments.ForgotPassFragment;
import com.renrivex.antidepression.fragments.InformationFragment;
import com.renrivex.antidepression.fragments.LoginFragment;
import com.renrivex.antidepression.util.Util;

public class LoginActivity extends FragmentActivity implements LicenseCheckerCallback {
	private Fragment mLogin, mInfo, mForget;
	private Fragment mCurrent;
	private FrameLayout mHeader;
	private LicenseChecker mChecker;
	/**
	 * Null until doCheck runs; each callback wraps dismiss in try/catch, so a missing dialog is
	 * only logged.
	 */
	ProgressDialog licenseDialog;
	
	// Generate your own 20 random bytes, and put them here.
  private static final byte[] SALT = new byte[] {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
  };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// A fresh start adds the login page; after recreation the restored fragment stays, while
		// mCurrent starts null.
		if (savedInstanceState == null) {
			setLoginPage();
		}
		mHeader = (FrameLayout) findViewById(R.id.header_container);
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);  
		try {
			// If construction throws, the exception is only logged and mChecker stays null.
			mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)) , getString(R.string.public_key));
		} catch (Exception e) {
		  e.printStackTrace();
		}
	}
	
	private void doCheck() {
    try {
      // The last two arguments make the dialog indeterminate and not cancelable, so the user
      // cannot close it while the check runs.
      licenseDialog = ProgressDialog.show(this, null,
          getString(R.string.license_check_progress), true, false);
      mChecker.checkAccess(this);
    } catch (Exception e) {}
	}

	public void setLoginPage() {
		if (mLogin == null)
			mLogin = new LoginFragment();
		setFragment(mLogin);
	}
	
	public void setInfoPage() {
		if (mInfo == null)
			mInfo = new InformationFragment();
		setFragment(mInfo);
	}
	
	public void setForgetPassPage(boolean rest) {
		// The fragment is created once and reused; each call sets its rest value.
		if (mForget == null) {
			mForget = new ForgotPassFragment();
			mForget.setArguments(new Bundle());
		}
		// Writing into the existing bundle works even after the fragment has been added, when
		// setArguments would throw IllegalStateException.
		mForget.getArguments().putBoolean("restorePassword", rest);
		setFragment(mForget);
	}
	
	private void setFragment(Fragment frag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.login_content, frag);
		mCurrent = frag;
		ft.commit();
	}
	
	@Override
	public void onBackPressed() {
		// Back from info or forgot-password returns to login; on the login page the default
		// handling runs.
		if (!(mCurrent instanceof LoginFragment)) {
			setLoginPage();
		} else {
			super.onBackPressed();
		}
	}

	public void setHeaderLogin(String headerTitle) {
		mHeader.removeAllViews();
		View header = getLayoutInflater().inflate(R.layout.header_login, null);
		mHeader.addView(header);
		// The left header button opens the info page; headerTitle is not applied to this layout.
		header.findViewById(R.id.header_button_left).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setInfoPage();
			}
			
		});
	}
	
	public void setHeaderInstructions(String headerTitle) {
		mHeader.removeAllViews();
		View header = getLayoutInflater().inflate(R.layout.header, null);
		mHeader.addView(header);
		Util.setHeader(this, header, headerTitle, new View.OnClickListener() {
			public void onClick(View v) {
				setLoginPage();
			}
		}, null, false, null, "", -1);
	}

	public void allow(int policyReason) {
		try {
			// A granted license needs no further action beyond closing the progress dialog.
			licenseDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void dontAllow(int policyReason) {
		// Only NOT_LICENSED and RETRY get a dialog; any other reason leaves the progress dialog
		// open.
		if (policyReason == Policy.NOT_LICENSED) {
			try {
				licenseDialog.dismiss();
			} catch (Exception e) {
	  		e.printStackTrace();
	  	}
			AlertDialog d = new AlertDialog.Builder(this).setMessage(getString(R.string.license_not_valid_error))
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							System.exit(10);
						}
					})
		    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface dialog, int which) {
		      	System.exit(10);
		      }
		    }).create();
			// The positive button also dismisses the dialog, so the process exits whichever way
			// the user closes it.
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					System.exit(10);
					
				}
			});
			d.show();     
		  
	  } else if (policyReason == Policy.RETRY) {
		  AlertDialog d = new AlertDialog.Builder(this).setMessage(getString(R.string.license_retry))
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							System.exit(10);
						}
					})
		    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface dialog, int which) {
		      	System.exit(10);
		      }
		    }).create();
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					System.exit(10);
					
				}
			});
		  
	  }
		
	}

	public void applicationError(int errorCode) {
		try {
			licenseDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The error code fills the format placeholder in the resource string, so code 3 appears as
		// the number 3 in the message.
		String result = String.format(getString(R.string.license_application_error), errorCode);
		AlertDialog d = new AlertDialog.Builder(this).setMessage(result)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					System.exit(10);
				}
			})
    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      	System.exit(10);
      }
    }).create();
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// As with the other dialogs, cancel, button and dismiss all end the process with
				// exit status 10.
				System.exit(10);
				
			}
		});
		d.show();  
	}

}

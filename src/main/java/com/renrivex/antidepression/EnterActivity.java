/*
 * Hosts the entry screens (enter, about, info) in one content container, swapping fragments and
 * rebuilding the header for each page, and starts UpdaterService on every create. onCreate also
 * sets up in-app billing; once setup succeeds it queries the inventory asynchronously and caches
 * it in mInventory, which buy later hands to the purchase flow. buy either launches a purchase for
 * paid updates or asks UpdaterService to download free ones directly, and a completed purchase
 * sends its SKU, signature and JSON to the same service. Purchase results arrive through
 * onActivityResult, which must forward them to the helper, and onDestroy disposes the helper and
 * nulls it so the null checks in later callbacks skip work.
 */
package com.renrivex.antidepression;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.renrivex.antidepression.api.UpdaterService;
import com.renrivex.antidepression.fragments.AboutUsFragment;
import com.renrivex.antidepression.fragments.EnterFragment;
import com.renrivex.antidepression.fragments.InformationFragment;
import com.renrivex.antidepression.models.Update;
import com.renrivex.antidepression.util.Util;
import com.renrivex.antidepression.util.iap.IabHelper;
import com.renrivex.antidepression.util.iap.IabResult;
import com.renrivex.antidepression.util.iap.Inventory;
import com.renrivex.antidepression.util.iap.Purchase;

public class EnterActivity extends FragmentActivity {
	private AboutUsFragment mAbout;
	private InformationFragment mInfo;
	private EnterFragment mEnter;
	private Fragment mCurrent;
	private FrameLayout mHeader;
	private IabHelper mHelper;
	private Inventory mInventory;
	private static final int RC_REQUEST = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mHeader = (FrameLayout) findViewById(R.id.header_container);
		// Only a fresh start adds the enter page; after recreation the fragment manager restores
		// the shown fragment, but the page fields and mCurrent start out null again.
		if (savedInstanceState == null) {
			setEnterPage();
		}
		
		// Runs on every create, including recreation after a configuration change.
		Intent i = new Intent(this, UpdaterService.class);
		startService(i);
		
		mHelper = new IabHelper(this, getString(R.string.public_key));
		mHelper.enableDebugLogging(false);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// Setup that failed, or finished after onDestroy nulled mHelper, leaves mInventory
				// null.
				if (mHelper == null || mGotInventoryListener == null || result == null || !result.isSuccess())
					return;
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}


	@Override
	protected void onDestroy() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		super.onDestroy();
	}

	public void goToActivity() {
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Each page fragment is created once, then reused on later visits.
	 */
	public void setEnterPage() {
		if (mEnter == null)
			mEnter = new EnterFragment();
		setFragment(mEnter);
	}

	public void setAboutUsPage() {
		if (mAbout == null)
			mAbout = new AboutUsFragment();
		setFragment(mAbout);
	}
	
	public void setInfoPage() {
		if (mInfo == null)
			mInfo = new InformationFragment();
		setFragment(mInfo);
	}
	
	private void setFragment(Fragment frag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.login_content, frag);
		// mCurrent is set at request time, although commit applies the replacement asynchronously.
		mCurrent = frag;
		ft.commit();
	}
	
	@Override
	public void onBackPressed() {
		// Back from any page other than enter returns to enter; only the enter page lets the
		// default back handling finish the activity. After recreation mCurrent is null, so the
		// first back press shows the enter page instead of leaving.
		if (!(mCurrent instanceof EnterFragment)) {
			setEnterPage();
		} else {
			super.onBackPressed();
		}
	}

	public void setHeaderEnter() {
		// Clearing first keeps exactly one header in the container.
		mHeader.removeAllViews();
		View header = getLayoutInflater().inflate(R.layout.header_enter, null);
		mHeader.addView(header);
	}
	
	
	public void setHeaderInstructions(String headerTitle) {
		mHeader.removeAllViews();
		View header = getLayoutInflater().inflate(R.layout.header, null);
		mHeader.addView(header);
		Util.setHeader(this, header, headerTitle, new View.OnClickListener() {
			public void onClick(View v) {
				setEnterPage();
			}
		}, null, false, null, "", -1);
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (isFinishing())
				return;
			
			// 7: item already owned, -1005: user cancelled
			if (result.getResponse() != 7 && result.isFailure()) {
				if (result.getResponse() != -1005) {
				// Oh noes, there was a problem.
				Toast.makeText(EnterActivity.this, result.getMessage(),
							Toast.LENGTH_LONG).show();
				}
				return;
			}
			
			// Only a non-null purchase is delivered; its raw JSON and signature go to the service
			// together.
			if (purchase != null) {
				Toast.makeText(EnterActivity.this, "Start loading",
						Toast.LENGTH_LONG).show();
				Intent i = new Intent(EnterActivity.this, UpdaterService.class);
				i.setAction(UpdaterService.ACTION_DOWNLOAD_PAYED);
				i.putExtra(UpdaterService.EXTRA_SKU, purchase.getSku());
				i.putExtra(UpdaterService.EXTRA_SIGNATURE, purchase.getSignature());
				i.putExtra(UpdaterService.EXTRA_TOKEN_JSON, purchase.getOriginalJson());
				startService(i);
			} else {
				Toast.makeText(EnterActivity.this, "Item not found",
						Toast.LENGTH_LONG).show();
			}
					

		}
	};

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (isFinishing())
				return;
			if (result != null && inventory != null) {
				if (!result.isFailure()) {
					// A failed or empty query keeps the previous value, so mInventory stays null
					// until a query succeeds.
					mInventory = inventory;
				}
			}
		}
	};


	public void buy(Update update) {
		// Type 1 goes through billing; any other type is downloaded without a purchase.
		if (update.getType() == 1) {
			try {
				mHelper.launchPurchaseFlow(this, update.getSku(), RC_REQUEST, mPurchaseFinishedListener, mInventory);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, "Start loading",
					Toast.LENGTH_LONG).show();
			Intent i = new Intent(this, UpdaterService.class);
			i.setAction(UpdaterService.ACTION_DOWNLOAD_FREE);
			i.putExtra(UpdaterService.EXTRA_SKU, update.getSku());
			startService(i);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null) return;
		// The helper returns false for requests it did not start; those go to the default
		// handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}

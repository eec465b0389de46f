/*
 * An Android settings screen that links each row of its layout to an action: closing the screen,
 * social pages, Facebook login and sharing, an about dialog, help tips, rating, a contact email,
 * and legal pages in an in-app browser. onCreate stores the activity in a static field and then
 * builds every listener in initLayout. onResume registers this screen with FbMgr and shows ads.
 * onActivityResult forwards login results to FbMgr and then refreshes the Facebook row through
 * updateFacebookStatus. The Facebook row's label, Login/Logout text and share-button visibility
 * are written in three places (initLayout, the logout branch and updateFacebookStatus), so they
 * must be kept in step.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import beauty.camera.selfie.photoeditor.R;

import com.prinotra.android.YouFace.cloud.FbMgr;
import com.prinotra.android.YouFace.libapi.AdsMgr;
import com.prinotra.android.YouFace.libapi.AppShare;
import com.prinotra.android.YouFace.libapi.Log;
import com.prinotra.android.YouFace.libapi.SysHelper;

public class AppOptions extends Activity {

	/**
	 * Set on each onCreate, this field is what the click handlers, toasts and FbMgr use as their
	 * Context, rather than this.
	 */
	public static AppOptions instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("AppMain", "## onCreate ...");

		setContentView(R.layout.app_options);
		// Assigned before initLayout and before onResume runs, because both read instance to build
		// toasts, intents and the FbMgr context.
		instance = this;
		initLayout();
	}

	public void initLayout() {
		Log.d("AppMain", "## initLayout ... ");

		/*********************************************************
		 * Always setup button onClick event 
		 ********************************************************/

		// Go Back
		ViewGroup vBack = (ViewGroup) findViewById(R.id.vBack);
		// The back row and the close button both call finish(), so they leave the screen in the
		// same way.
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Close the options
		Button btClose = (Button) findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Facebook Like
		ViewGroup vFbFans = (ViewGroup) findViewById(R.id.vFbFans);
		vFbFans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SysHelper.showFacebookLike();
			}
		});

		// Google+ Like
		ViewGroup vGFans = (ViewGroup) findViewById(R.id.vGFans);
		vGFans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SysHelper.showGPlusLike();
			}
		});

		// Google+ sign-in and share are hidden
		ViewGroup vGPlus = (ViewGroup) findViewById(R.id.vGPlus);
		TextView tvGPlus = (TextView) findViewById(R.id.tvGPlus);
		Button btGPlus = (Button) findViewById(R.id.btGPlus);
		Button btGShare = (Button) findViewById(R.id.btGShare);
		// The Google+ sign-in row is hidden, but its views are still looked up, so these ids must
		// stay in the layout or findViewById returns null here.
		vGPlus.setVisibility(View.GONE);
		tvGPlus.setVisibility(View.GONE);
		btGPlus.setVisibility(View.GONE);
		btGShare.setVisibility(View.GONE);
		
		// Facebook login and share
		ViewGroup vFacebook = (ViewGroup) findViewById(R.id.vFacebook);
		final TextView tvFacebook = (TextView) findViewById(R.id.tvFacebook);
		final Button btFacebook = (Button) findViewById(R.id.btFacebook);
		final Button btFbShare = (Button) findViewById(R.id.btFbShare);
		vFacebook.setVisibility(View.VISIBLE);
		// The row's starting state comes from FbMgr at creation. When signed in, it shows the user
		// name, "Logout" and the share button; otherwise it shows the plain label, "Login" and no
		// share button.
		if (FbMgr.isSignedIn()) {
			tvFacebook.setText(FbMgr.getUserName());
			btFacebook.setText("Logout");
			btFbShare.setVisibility(View.VISIBLE);
		}
		else {
			tvFacebook.setText("Facebook");
			btFacebook.setText("Login");
			btFbShare.setVisibility(View.GONE);
		}
		btFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The Internet check comes before both logout and login, so neither action runs
				// offline and a toast is shown instead.
				if (!SysHelper.hasInternet()) {
					Toast.makeText(AppOptions.instance, "No Internet connection", Toast.LENGTH_SHORT).show();
				}
				else {
					if (FbMgr.isSignedIn()) {
						// Logout updates the row at once. Login below does not, because its
						// outcome arrives later through the listener set in onResume or through
						// onActivityResult.
						FbMgr.signOut();
						tvFacebook.setText("Facebook");
						btFacebook.setText("Login");
						btFbShare.setVisibility(View.GONE);
					}
					else {
						FbMgr.signIn();
					}
				}
			}
		});
		btFbShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!SysHelper.hasInternet()) {
					Toast.makeText(AppOptions.instance, "No Internet connection", Toast.LENGTH_SHORT).show();
				} else {
					// Posts a fixed title and store link; the outcome is reported through
					// onShareResult.
					FbMgr.shareOnWall("Beautify me - Makeover Studio", "https://play.google.com/store/apps/details?id=beauty.camera.selfie.photoeditor");
				}
			}
		});

		// Instagram is hidden
		ViewGroup vInsta = (ViewGroup) findViewById(R.id.vInsta);
		TextView tvInsta = (TextView) findViewById(R.id.tvInsta);
		Button btInsta = (Button) findViewById(R.id.btInsta);
		// Instagram views are hidden in the same way as the Google+ ones, and their ids must also
		// exist.
		vInsta.setVisibility(View.GONE);
		tvInsta.setVisibility(View.GONE);
		btInsta.setVisibility(View.GONE);

		// About
		ViewGroup vAbout = (ViewGroup) findViewById(R.id.vAbout);
		vAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAboutDialog();
			}
		});

		// Help
		ViewGroup vHelp = (ViewGroup) findViewById(R.id.vHelp);
		vHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The help dialog is built by a static helper on AppMain, with this activity
				// passed as the context.
				AppMain.showHelpTipsDialog(AppOptions.instance);
			}
		});

		// Rate Us
		ViewGroup vRateUs = (ViewGroup) findViewById(R.id.vRateUs);
		vRateUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SysHelper.openMarketStore("market://details?id=beauty.camera.selfie.photoeditor");
			}
		});

		// More Apps (does nothing)
		ViewGroup vMoreApps = (ViewGroup) findViewById(R.id.vMoreApps);
		vMoreApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		// Contact Us
		ViewGroup vContact = (ViewGroup) findViewById(R.id.vContact);
		vContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// A send intent is wrapped in a chooser so the user picks the mail app. Any
					// exception is only printed, so a failure leaves the screen unchanged.
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("plain/text");
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@appmaker.example"});
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Beautify me support");
					sendIntent.putExtra(Intent.EXTRA_TEXT, "...");
					AppOptions.instance.startActivity(Intent.createChooser(sendIntent, "Send Message"));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Legal Notices
		ViewGroup vLegal = (ViewGroup) findViewById(R.id.vLegal);
		vLegal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The WebUrl extra carries a page name, not an address; the Privacy row passes a
				// different name in the same way.
				Intent intent = new Intent(instance, InAppBrowser.class);
				intent.putExtra("WebUrl", "LegalNotices");
				startActivity(intent);
			}
		});
		
		// Privacy Policy
		ViewGroup vPrivacy = (ViewGroup) findViewById(R.id.vPrivacy);
		vPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(instance, InAppBrowser.class);
				intent.putExtra("WebUrl", "PrivacyPolicy");
				startActivity(intent);
				
				if (!AppMain.isGold()) {
					Log.showMsg("Shared reset!");
					AppShare.resetShared();
				}
			}
		});
		
		// Reset
		ViewGroup vReset = (ViewGroup) findViewById(R.id.vReset);
		vReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(AppOptions.instance, "Done", Toast.LENGTH_LONG).show();
			}
		});
	}

	/*
	 * About dialog
	 */
	public void showAboutDialog() {
		Log.d("AppMain", "## showAboutDialog ... ");

		// A new dialog is built on each call, and its close button dismisses only that instance.
		final Dialog aboutDialog = new Dialog(this, R.style.dialog_style);
		aboutDialog.setContentView(R.layout.about_dialog);
		Button btClose = (Button) aboutDialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				aboutDialog.dismiss();
			}
		});
		aboutDialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("AppMain", "### onStart().....");
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.d("AppMain", "### onPause().....");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("AppMain", "### onResume().....");

		// Runs on every return to the foreground, so FbMgr's context and auth listener point at
		// this screen again each time it resumes.
		FbMgr.setContext(instance);
		FbMgr.setAuthListener(new FbMgr.AuthListener() {
			@Override
			public void onSignedIn(String fullname) {
				Toast.makeText(AppOptions.instance, "Welcome " + fullname, Toast.LENGTH_SHORT).show();
				// After a successful sign-in, the row is switched to its signed-in state.
				updateFacebookStatus();
			}
			@Override
			public void onSignInError(String error) {
				Toast.makeText(AppOptions.instance, "Login Failed", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onShareResult(boolean bWritePermission, String error) {
				// The toast shows the error text for every share result; the permission flag is
				// not read.
				Toast.makeText(AppOptions.instance, error, Toast.LENGTH_SHORT).show();
			}
		});

		ViewGroup adsLayout = (ViewGroup) findViewById(R.id.adsLayout);
		// A banner is placed in adsLayout and an interstitial is requested on every resume, not
		// only on the first.
		AdsMgr.showAdsBanner(instance, adsLayout);
		AdsMgr.showAdsInsters(instance);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("AppMain", "# onActivityResult");
		/*
		 * handle Social Network callbacks
		 */
		switch (requestCode) {
		// Only the request code marked for Facebook is handled; other results are logged and
		// ignored.
		case (64206): // Facebook
			FbMgr.onActivityResult(requestCode, resultCode, data);
			// FbMgr handles the result first, so isSignedIn reflects the login before the row is
			// refreshed.
			updateFacebookStatus();
			break;
		}
	}
	
	
	/**
	 * This method only moves the row into the signed-in state. When the user is not signed in it
	 * changes nothing, because the logout click resets the row itself. Any exception from the
	 * lookups is printed and swallowed.
	 */
	public void updateFacebookStatus() {
		try {
			if (FbMgr.isSignedIn()) {
				((TextView) findViewById(R.id.tvFacebook)).setText(FbMgr.getUserName());
				((Button) findViewById(R.id.btFacebook)).setText("Logout");
				((Button) findViewById(R.id.btFbShare)).setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}

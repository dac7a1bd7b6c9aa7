/*
 * Acts as a launch gate that checks Google Play services and moves on to SplashscreenActivity,
 * finishing itself, as soon as the check returns SUCCESS. When the check fails, it shows the Play
 * services error dialog through ErrorDialogFragment and reveals a button for checking again. The
 * check runs again in onActivityResult, when the dialog's resolution flow returns, and on each
 * button click. The static mResolvingError flag is set whenever a dialog is shown and cleared when
 * that dialog is dismissed. onCreate also reads it from the saved bundle so a recreated activity
 * does not open a second dialog.
 */
package com.dalsarex.toway;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import io.fabric.sdk.android.Fabric;

import org.holoeverywhere.widget.Button;

public class CheckServicesActivity extends FragmentActivity implements View.OnClickListener{
    private static final String TAG = CheckServicesActivity.class.getSimpleName();

	private static Context context;

	private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final String DIALOG_ERROR = "dialog_error";
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    private static boolean mResolvingError = false;
    private int responseGoogleServices;
    Button buttonCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_check_services);

        // Held in a static field so later callbacks can start the splash activity through it; it
        // refers to the most recently created instance.
        context = this;

        Log.e(TAG, getClass().getSimpleName() + " oncreate");

        buttonCheck = (Button)findViewById(R.id.buttonCheck);
        buttonCheck.setOnClickListener(this);

        // A fresh launch has no bundle, so the flag is false and the dialog may be shown; a saved
        // value of true suppresses a duplicate dialog.
        mResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR,
                false);

        responseGoogleServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Finishing after the start keeps this screen out of the back stack once services are
        // available.
        if(responseGoogleServices == ConnectionResult.SUCCESS) {
        	Intent intentSplash = new Intent(context, SplashscreenActivity.class);
			context.startActivity(intentSplash);
			finish();
        }
        else if(!mResolvingError) {
        	showErrorDialog(responseGoogleServices);
			mResolvingError = true;
			// Gives the user a way to recheck after dismissing the dialog without resolving the
			// problem.
			buttonCheck.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The error code travels in the fragment's arguments so the dialog can be rebuilt if the
     * fragment is recreated.
     */
    private void showErrorDialog(int errorCode) {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /**
     * Static with a public no-argument constructor so the framework can re-instantiate it.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // Request code 1001 routes the result of the dialog's resolution activity back to
            // onActivityResult.
            return GooglePlayServicesUtil.getErrorDialog(errorCode,
                    this.getActivity(), REQUEST_RESOLVE_ERROR);
        }

        /**
         * The cast requires the host activity to be CheckServicesActivity.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((CheckServicesActivity) getActivity()).onDialogDismissed();
        }
    }

    public void onDialogDismissed() {
        mResolvingError = false;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rechecks whatever the request or result code; if services are still unavailable nothing
		// changes and the button stays visible.
		responseGoogleServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(responseGoogleServices == ConnectionResult.SUCCESS) {
        	Intent intentSplash = new Intent(context, SplashscreenActivity.class);
			context.startActivity(intentSplash);
			finish();
        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonCheck:
			responseGoogleServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if(responseGoogleServices == ConnectionResult.SUCCESS) {
	        	Intent intentSplash = new Intent(context, SplashscreenActivity.class);
				context.startActivity(intentSplash);
				finish();
	        }
			else{
				// Unlike onCreate, a click shows the dialog without consulting mResolvingError.
				showErrorDialog(responseGoogleServices);
				mResolvingError = true;
			}
			break;
		}
	}
}

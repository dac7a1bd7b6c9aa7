/*
 * Second login step: the user types a code, and the hosting LoginActivity receives it through
 * loginWithCheck, either from the keyboard's Enter/Done action or from the check button. While the
 * user types, a text watcher recolours the field and records in correctCode whether the text fits
 * the pattern. The resend link calls the activity's sendPhone(false) once per fragment instance
 * and after that only shows a toast, and the back link hands off to the activity's back handling.
 * initUi must run before initGlobal, because the listeners are attached to the views it looks up.
 */
package com.dalsarex.toway.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView.OnEditorActionListener;

import com.dalsarex.toway.LoginActivity;
import com.dalsarex.toway.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class EnterCodeFragment extends BaseFragment implements
OnClickListener {

	// ========================================
	// CONSTANTS
	// ========================================
	final String regex = "\\w{4}";

	// ========================================
	// DATA
	// ========================================
	boolean correctCode = false;
	/**
	 * Set once the resend link has been used, and initGlobal does not reset it, so any later tap
	 * while this instance lives only shows a toast.
	 */
	boolean isSendAgain = false;

	// ========================================
	// UI
	// ========================================
	EditText etCode;
	TextView tvResubmitted, tvBack;
	Button buttonCheck;

	// ========================================
	// GLOBAL
	// ========================================
	LoginActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView;
		rootView = inflater.inflate(R.layout.fragment_enter_code, container,
				false);
		setHasOptionsMenu(true);

		initUi(rootView);
		initGlobal();
		return rootView;
	}

	public void initUi(View v) {
		etCode = (EditText) v.findViewById(R.id.etCode);

		tvResubmitted = (TextView) v.findViewById(R.id.tvResubmitted);
		tvBack = (TextView) v.findViewById(R.id.tvBack);
		buttonCheck = (Button) v.findViewById(R.id.buttonCheck);
	}

	public void initGlobal() {
		activity = (LoginActivity) getActivity();
		etCode.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final android.widget.TextView v,
					final int actionId, final KeyEvent event) {
				// Either a hardware Enter key event or the soft keyboard's Done action submits the
				// current text; event is null for plain IME actions, hence the null check.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					activity.loginWithCheck(etCode.getText().toString());
				}
				// Returning false leaves the action unconsumed, so the framework's default
				// handling for it still runs.
				return false;
			}
		});

		etCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so an empty field or a fifth character turns the text red
				// and clears correctCode.
				if (s.toString().matches(regex)) {
					etCode.setTextColor(getResources().getColor(R.color.gray));
					correctCode = true;
				} else {
					etCode.setTextColor(Color.RED);
					correctCode = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		buttonCheck.setOnClickListener(this);
		tvResubmitted.setOnClickListener(this);
		tvBack.setOnClickListener(this);
	}

	public boolean checkCode() {
		return true;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonCheck:
			// The text is sent as typed, whatever correctCode currently holds.
			activity.loginWithCheck(etCode.getText().toString());
			break;
		case R.id.tvResubmitted:
			if (!isSendAgain) {
				tvResubmitted.setTextColor(getResources().getColor(
						android.R.color.darker_gray));
				isSendAgain = true;
				activity.sendPhone(false);
			} else {
				Toast.makeText(activity,
						activity.getString(R.string.label_resubmitted_code),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tvBack:
			activity.onBackPressed();
			break;
		}
	}
}

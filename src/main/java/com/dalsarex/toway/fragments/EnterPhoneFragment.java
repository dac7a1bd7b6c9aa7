/*
 * First login step: collects a phone number and asks the hosting LoginActivity to send it, either
 * from the keyboard's Enter/Done action or from the enter button. Both paths share the same gate.
 * The activity's correctPhone flag must be true, the number is stored in activity.phoneForSend
 * before sendPhone(true) is called, and isSendPhone stops a second submission from either path.
 * The description text gets a clickable tail that opens WebViewActivity with a title and a link
 * taken from string resources.
 */
package com.dalsarex.toway.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView.OnEditorActionListener;

import com.dalsarex.toway.LoginActivity;
import com.dalsarex.toway.R;
import com.dalsarex.toway.WebViewActivity;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class EnterPhoneFragment extends BaseFragment implements
		OnClickListener {

	// ========================================
	// DATA
	// ========================================
	Boolean isSendPhone = false;
	
	// ========================================
	// UI
	// ========================================
	EditText etPhone;
	Button buttonEnter;
	TextView tvDescription;

	// ========================================
	// GLOBAL
	// ========================================
	LoginActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView;
		rootView = inflater.inflate(R.layout.fragment_enter_phone, container,
				false);
		setHasOptionsMenu(true);

		initUi(rootView);
		initGlobal();
		return rootView;
	}

	public void initUi(View v) {
		etPhone = (EditText) v.findViewById(R.id.etPhone);
		buttonEnter = (Button) v.findViewById(R.id.buttonEnter);
		tvDescription = (TextView) v.findViewById(R.id.tvDescription);
	}

	public void initGlobal() {
		isSendPhone = false;
		activity = (LoginActivity) getActivity();
		etPhone.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final android.widget.TextView v,
					final int actionId, final KeyEvent event) {
				if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					if (activity.correctPhone) {
						if (!isSendPhone) {
							isSendPhone = true;
							// The number is stored on the activity first, so the value is already
							// in place when sendPhone is called.
							activity.phoneForSend = etPhone.getText().toString();
							activity.sendPhone(true);
						}
					} else {
						Toast.makeText(activity, getString(R.string.toast_error_phone),
								Toast.LENGTH_SHORT).show();
					}
				}
				return false;
			}
		});
		// The field is handed to the activity, whose correctPhone flag both submit paths read
		// before sending.
		activity.correctPhone(etPhone);
		buttonEnter.setOnClickListener(this);

		String contentString = getActivity().getString(R.string.label_oferta);
		SpannableString content = new SpannableString(contentString);
		// The link runs from the last occurrence of the link word to the end of the label. If the
		// label has 40 characters and the word starts at 31, characters 31 to 39 become clickable.
		// If the word is absent, the text view keeps its layout text with no link.
		int wordPos = contentString.lastIndexOf(getActivity().getString(
				R.string.oferta_word_link));
		if (wordPos != -1) {
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(getActivity(),
							WebViewActivity.class);
					intent.putExtra("title", getString(R.string.oferta));
					intent.putExtra("link", getString(R.string.offer_link));
					getActivity().startActivity(intent);
				}
			};
			content.setSpan(clickableSpan, wordPos, contentString.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvDescription.setText(content);
			// Without LinkMovementMethod, the ClickableSpan would not receive taps on the text.
			tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.buttonEnter:
			if (activity.correctPhone) {
				if (!isSendPhone) {
					isSendPhone = true;
					activity.phoneForSend = etPhone.getText().toString();
					activity.sendPhone(true);
				}
			} else {
				Toast.makeText(activity, getString(R.string.toast_error_phone),
						Toast.LENGTH_SHORT).show();
			}
			
			break;
		}
	}
}

/*
 * Shows a one-button message dialog. Its title and message come from the "title" and "message"
 * arguments, and each is hidden when absent. The shared layout's Cancel button is hidden, and OK
 * notifies an optional OnClickListener before dismissing.
 */
package com.dalsarex.toway.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dalsarex.toway.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.drawable.ColorDrawable;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;

public class InfoDialogFragment extends DialogFragment {
	
	/**
	 * Optional; when it is null, OK only dismisses.
	 */
	OnClickListener mListener;
	
	Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		getDialog().requestWindowFeature(  android.view.Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.dialog_simple, null);
		TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
		TextView tvMessage = (TextView)view.findViewById(R.id.tvMessage);
		// getArguments() must return a Bundle, so arguments have to be set before the fragment is
		// shown.
		String title = getArguments().getString("title");
		if (title == null) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(title);
		}
		String message = getArguments().getString("message");
		if (message == null) {
			tvMessage.setVisibility(View.GONE);
		} else {
			tvMessage.setText(message);
		}
		// The layout is shared with the yes/no dialog. Hiding Cancel leaves OK as the only button.
		Button b = (Button)view.findViewById(R.id.buttonCancel);
		b.setVisibility(View.GONE);		
		b = (Button)view.findViewById(R.id.buttonOk);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback is made before dismiss.
				if (mListener != null) mListener.confirmClick();
				dismiss();
			}				
		});
		context = getActivity();

		return view;
	}
	
	public interface OnClickListener {
	    void confirmClick();
	}

	
	public void setListener(OnClickListener listener) {
		mListener = listener;
	}

}

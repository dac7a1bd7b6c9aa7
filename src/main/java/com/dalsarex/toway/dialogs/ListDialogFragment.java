/*
 * Shows a borderless, untitled dialog with an optional heading and a tappable list of strings read
 * from the fragment arguments "title" and "elems". Tapping a row passes its position to the
 * listener given through setListener and then closes the dialog. Arguments must be set before the
 * view is created, because getArguments() is read here without a null check.
 */
package com.dalsarex.toway.dialogs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsarex.toway.R;

public class ListDialogFragment extends DialogFragment {
	
	OnItemClickListener mListener;
	
	Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The window feature has to be requested before the dialog content is shown, and
		// ColorDrawable(0) is fully transparent, so only the inflated layout's own background is
		// visible.
		getDialog().requestWindowFeature(  android.view.Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		context = getActivity();

		View view = inflater.inflate(R.layout.dialog_list, null);
		TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
		String title = getArguments().getString("title");
		// A missing "title" hides the heading view entirely rather than leaving an empty gap.
		if (title == null) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(title);
		}
		ListView lvMain = (ListView)view.findViewById(R.id.lvMain);
		String[] elems = getArguments().getStringArray("elems");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
		        R.layout.item_spinner_dropdown, R.id.tvText, elems);
		lvMain.setAdapter(adapter);
		lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	// The listener is optional: with none set, a tap only dismisses. The position is
		    	// the index into elems, so tapping the third row passes 2.
		    	if (mListener != null) mListener.confirmClick(position);
				dismiss();
		    }
		});
		
		context = getActivity();

		return view;
	}
	
	public interface OnItemClickListener {
	    void confirmClick(int position);
	}
	
	/**
	 * Replaces any earlier listener; passing null makes taps only close the dialog.
	 */
	public void setListener(OnItemClickListener listener) {
		mListener = listener;
	}

}

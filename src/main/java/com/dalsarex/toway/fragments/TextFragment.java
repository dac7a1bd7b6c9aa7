/*
 * Shows a text screen whose title is taken from the fragment's "title" argument. The title's
 * compound drawables are always cleared, and initGlobal currently does nothing.
 */
package com.dalsarex.toway.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dalsarex.toway.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;

public class TextFragment extends BaseFragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.fragment_text, container, false);

		initUi(rootView);
		initGlobal();
		
		return rootView;
	}	
	
	public void initUi(View v){
		// getArguments must return a Bundle; if it has no "title" key, the layout's own title text
		// stays in place.
		String title = getArguments().getString("title");
		
		if(title != null){
			((TextView) v.findViewById(R.id.tvTitle)).setText(title);			
		}
		
		((TextView) v.findViewById(R.id.tvTitle)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}

	public void initGlobal(){
	}
}

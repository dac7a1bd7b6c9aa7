/*
 * Sets the title view from the "title" argument and loads the page from the "link" argument.
 */
package com.dalsarex.toway.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalsarex.toway.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;

/**
 * Страница сайта с заголовком: аргументы "title" и "link"
 */
public class WebViewFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);

		((TextView) rootView.findViewById(R.id.tvTitle)).setText(getArguments().getString("title"));
		WebView webView = (WebView) rootView.findViewById(R.id.webView);
		// Without a WebViewClient, links tapped in the page would open outside the app; with a
		// plain one they load inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getArguments().getString("link"));
		return rootView;
	}
}

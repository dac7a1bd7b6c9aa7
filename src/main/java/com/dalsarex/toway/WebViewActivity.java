package com.dalsarex.toway;

import android.os.Bundle;

import com.dalsarex.toway.fragments.WebViewFragment;

/**
 * Страница сайта (оферта) с заголовком: "title" и "link" из интента
 */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebViewFragment webViewFragment = new WebViewFragment();
		webViewFragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, webViewFragment).commit();
	}
}

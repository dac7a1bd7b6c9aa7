/*
 * Shows WebViewFragment in a container built in code, passing the intent's extras on as the
 * fragment's arguments.
 */
package com.dalsarex.toway;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.dalsarex.toway.fragments.WebViewFragment;

/**
 * Страница сайта (оферта) с заголовком: "title" и "link" из интента
 */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		// The id lets the transaction below find this container.
		container.setId(R.id.container);
		setContentView(container);
		WebViewFragment webViewFragment = new WebViewFragment();
		webViewFragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().replace(R.id.container, webViewFragment).commit();
	}
}

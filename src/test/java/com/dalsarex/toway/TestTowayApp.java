package com.dalsarex.toway;

import com.dalsarex.toway.app.TowayApp;

/**
 * The app's Application for Robolectric: HoloEverywhere's LayoutInflater looks its widget packages up with
 * Package.getPackage(), which on Java 9+ is null until a class of the package has been loaded.
 */
public class TestTowayApp extends TowayApp {
	static {
		ClassLoader loader = TestTowayApp.class.getClassLoader();
		for (String name : new String[] { "android.webkit.WebView", "android.view.View", "android.widget.TextView",
				"android.support.v4.view.ViewPager", "org.holoeverywhere.widget.TextView" }) {
			try {
				// false loads without running static initializers; loading alone makes the package
				// known.
				Class.forName(name, false, loader);
			} catch (ClassNotFoundException e) {
				// A missing class fails the app's start rather than a later inflation.
				throw new RuntimeException(e);
			}
		}
	}
}

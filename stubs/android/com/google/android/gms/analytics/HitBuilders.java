// Stand-in for Google Analytics v4's HitBuilders: an app view hit is an empty map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {
		/**
		 * Google Analytics puts the hit type into the map; this empty map has no fields at all.
		 */
		public Map<String, String> build() {
			return new HashMap<String, String>();
		}
	}
}

package com.dalsarex.toway;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}

package com.dravero.android.unroot;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}

package com.zaltevel.statusbarvolume;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}

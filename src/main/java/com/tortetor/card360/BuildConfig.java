package com.tortetor.card360;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}

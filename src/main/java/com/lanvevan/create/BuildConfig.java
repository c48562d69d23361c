package com.lanvevan.create;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}

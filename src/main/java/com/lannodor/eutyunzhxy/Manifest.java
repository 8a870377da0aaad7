/*
 * Declares the app's custom permission name as a string constant.
 */
package com.lannodor.eutyunzhxy;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.lannodor.eutyunzhxy.permission.JPUSH_MESSAGE";
  }
}

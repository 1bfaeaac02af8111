/*
 * Fixed string constants that identify the build this library came from.
 */
package com.pelvazo.common;

public class LibVersion {
  public static final String BUILD_NUMBER = "7";
  public static final String BUILD_TAG = "hudson-Android Common Libs - CMP 1.0 Stable-7";
  public static final String BUILD_ID = "2010-09-16_17-56-22";
}

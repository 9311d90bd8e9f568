package com.taltatia.mortar;

/**
 * Both fields are compile-time constants, so branches on isUnity are fixed when the code is built.
 */
public class Constants
{
  // Should we act as Unity
  public static final boolean isUnity = false;
  public static final String unityObject = "taltatiaPlusSystem";
}

/*
 * Reaches the hidden android.os.SystemProperties API through reflection. The static block looks up
 * its methods once and marks them accessible, and the getters call them with a null receiver
 * because those methods are static. If the lookup fails, the error is printed and the Method
 * fields stay null, so each later call throws inside its try and falls back.
 */
package com.zenralix.sticker.utility;

import java.lang.reflect.Method;

public class SystemPropertiesProxy {
  private static Class<?> systemPropertiesClass;
  private static Method getMethod;
  private static Method getWithDefaultMethod;
  private static Method getIntMethod;
  private static Method getLongMethod;
  private static Method getBooleanMethod;
  private static Method setMethod;

  static {
    try {
      initMethods();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void initMethods() throws Exception {
    systemPropertiesClass = Class.forName("android.os.SystemProperties");
    getMethod = systemPropertiesClass.getDeclaredMethod("get", String.class);
    getMethod.setAccessible(true);
    getWithDefaultMethod = systemPropertiesClass.getDeclaredMethod("get", String.class, String.class);
    getWithDefaultMethod.setAccessible(true);
    getIntMethod = systemPropertiesClass.getDeclaredMethod("getInt", String.class, int.class);
    getIntMethod.setAccessible(true);
    getLongMethod = systemPropertiesClass.getDeclaredMethod("getLong", String.class, long.class);
    getLongMethod.setAccessible(true);
    getBooleanMethod = systemPropertiesClass.getDeclaredMethod("getBoolean", String.class, boolean.class);
    getBooleanMethod.setAccessible(true);
    setMethod = systemPropertiesClass.getDeclaredMethod("set", String.class, String.class);
    setMethod.setAccessible(true);
  }

  /**
   * Returns null when the reflective call fails; the error is dropped silently.
   */
  public static String getProperty(String key) {
    String value = null;
    try {
      value = (String) getMethod.invoke(null, key);
    } catch (Exception e) {
    }
    return value;
  }

  /**
   * Returns def when the reflective call fails, e.g. when the lookup in the static block did not
   * succeed.
   */
  public static int getIntProperty(String key, int def) {
    int value = def;
    try {
      value = (Integer) getIntMethod.invoke(null, key, def);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }
}

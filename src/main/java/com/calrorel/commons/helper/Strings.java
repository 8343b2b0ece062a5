/*
 * Null-tolerant string helpers: containsValue treats null and whitespace-only text as having no
 * value, and the trim helpers build on that test.
 */
package com.calrorel.commons.helper;

public final class Strings {

  public static boolean containsValue(String string) {
      return (string!=null && !string.trim().isEmpty());
  }

  public static String trim(String string) {
    return containsValue(string) ? string.trim() : string;
  }

  public static String trimNull(Object obj) {
    if (obj==null) {
      return "";
    }
    // Delegates to the String overload, so an object whose text is blank also maps to the empty
    // string.
    return trimNull(String.valueOf(obj));
  }

  public static String trimNull(String string) {
      return containsValue(string)?string:"";
    }


}

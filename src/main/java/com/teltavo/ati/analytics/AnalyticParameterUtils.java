package com.teltavo.ati.analytics;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.ItfAnalyticToString;

/**
 * Helpers for rendering analytics and their text parameters.
 */
public final class AnalyticParameterUtils {

  private AnalyticParameterUtils() {
    // This class can not be instantiated
  }

  /**
   * Renders an analytic or holder within a context.
   * 
   * @return the rendered text, or null for a null analytic
   */
  public static String analyticToString(ItfAnalyticToString analytic, BaseContext context) {
    return analytic == null ? null : analytic.toString(context);
  }

  /**
   * Encloses text in single quotes, e.g. pf1 becomes 'pf1'.
   */
  public static String addQuotes(String text) {
    return "'" + text + "'";
  }

  /**
   * Removes one pair of enclosing single quotes, e.g. 'pf1' becomes pf1. Other text, including
   * null, is returned unchanged.
   */
  public static String stripQuotes(String text) {
    if (text != null && text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
      return text.substring(1, text.length() - 1);
    }
    return text;
  }
}

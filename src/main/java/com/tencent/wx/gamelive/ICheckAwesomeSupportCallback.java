/*
 * Receives the result of checkAwesomeSupport as an integer support level and debug text.
 */
package com.tencent.wx.gamelive;

public interface ICheckAwesomeSupportCallback {
  void onResult(int supportLevel, String debugInfo);
}

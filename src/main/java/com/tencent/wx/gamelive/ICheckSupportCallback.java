package com.tencent.wx.gamelive;

public interface ICheckSupportCallback {
  /**
   * Receives the outcome of checkSupport as a level plus debug text.
   */
  void onResult(int supportLevel, String debugInfo);
}

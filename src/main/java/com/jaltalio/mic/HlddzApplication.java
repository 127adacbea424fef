/*
 * Application subclass whose onCreate only runs the inherited Application startup.
 */
package com.jaltalio.mic;

import android.app.Application;

public class HlddzApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
  }

}

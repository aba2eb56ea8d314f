/*
 * Application subclass that only defers to its superclass; onCreate discards the result of
 * getApplicationContext().
 */
package de.dortetia.aftrack.test;

import android.app.Application;
import android.content.Context;

/**
 * AFTrack Ui Application for Android
 * 
 */
public class AFTrack_App extends Application {
  @Override
  public final void onCreate()
  {
    super.onCreate();
    getApplicationContext();
  }

  @Override
  public final void attachBaseContext(Context base) {
    super.attachBaseContext(base);
  }
}

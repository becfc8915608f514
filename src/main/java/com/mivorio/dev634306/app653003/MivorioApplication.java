/*
 * Installs MultiDex while the base context is attached. On create it builds an Otto Bus and keeps
 * the application context and resources in static fields, then touches several singletons and the
 * ad helper so they are created at startup.
 */
package com.mivorio.dev634306.app653003;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

public class MivorioApplication extends AirBopApplication {

  private static Context context;
  private static Resources resources;
  
  private Bus bus;
  
  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // MultiDex must be installed here, before onCreate, so classes in secondary dex files can be
    // loaded.
    MultiDex.install(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    
    bus = new Bus();
    
    resources = getResources();
    context = getApplicationContext();
    
    // Touch the shared singletons so they are created at startup
    Singleton singleton = Singleton.Holder.INSTANCE;
    
    AdHelper.create();
    
    TrackingManager trackingManager = TrackingManager.Holder.INSTANCE;
  }

  /**
   * Returns null until onCreate has run.
   */
  static Context getContext() {
    return context;
  }
  
}

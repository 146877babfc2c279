package com.ralvonex.companero;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Loads the catalogs at start and holds the music: the battle score while a battle screen is in
 * front, the village score on the others, paused once no screen of the app is visible.
 */
public class NoemonApplication extends Application {
  BackgroundMusic music;
  private int visible;

  @Override public void onCreate() {
    super.onCreate();
    AdvancedForms.init(this);
    ExpansionCatalog.init(this);
    music = new BackgroundMusic(this);
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      @Override public void onActivityStarted(Activity activity) { visible++; }
      @Override public void onActivityResumed(Activity activity) { music.foreground(activity instanceof BattleActivity || activity instanceof SharedBattleActivity); }
      @Override public void onActivityStopped(Activity activity) { if (--visible == 0) music.pause(); }
      @Override public void onActivityCreated(Activity activity, Bundle saved) {}
      @Override public void onActivityPaused(Activity activity) {}
      @Override public void onActivitySaveInstanceState(Activity activity, Bundle out) {}
      @Override public void onActivityDestroyed(Activity activity) {}
    });
  }
}

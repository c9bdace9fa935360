/*
 * Keeps the running Application in a static field so that static methods can reach a Context, and
 * sets up ACSession in onCreate. logout starts a DisconnectDeviceTask with this object as its
 * listener. Both the success and the failure callback clear the session and the data cache, then
 * open ACLoginActivity.
 */
package com.welreza.phonegap;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.tasks.DisconnectDeviceTask;
import it.aruba.cloud.ui.login.ACLoginActivity;
import it.aruba.cloud.ui.manage.DataCache;

public class ACApplication extends Application implements DisconnectDeviceTask.DisconnectDeviceListener
{

  /**
   * Set in the constructor, so getContext returns null only if it is called before the Application
   * object is built.
   */
  private static ACApplication instance;

  public ACApplication()
  {
    instance = this;
  }

  /**
   * Returns the application context
   *
   * @return application context
   */
  public static Context getContext()
  {
    return instance;
  }

  /**
   * The listener is attached before execute, so that either callback reaches restartToLogin.
   */
  public static void logout()
  {
    DisconnectDeviceTask disconnectDeviceTask = new DisconnectDeviceTask();
    disconnectDeviceTask.setListener(instance);
    disconnectDeviceTask.execute();
  }

  private void restartToLogin()
  {
    // The session and the cache are cleared before the login screen opens, so the new screen
    // starts without old user data.
    ACSession.getInstance().clearSession();
    DataCache.getCache().clear();

    // relaunch the login screen with a fresh back stack
    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(instance);
    taskStackBuilder.addParentStack(ACLoginActivity.class);
    taskStackBuilder.addNextIntent(new Intent(instance, ACLoginActivity.class));
    PendingIntent resultPendingIntent;
    try {
      // Request code 0 with FLAG_ONE_SHOT gives a PendingIntent that can be sent only once.
      resultPendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
      resultPendingIntent.send();
    } catch (PendingIntent.CanceledException e) {
    }
  }

  @Override
  public void onDisconnected()
  {
    restartToLogin();
  }

  @Override
  public void onDisconnectFailed()
  {
    restartToLogin();
  }

  @Override
  public void onCreate()
  {
    // The session is set up before the superclass onCreate runs.
    ACSession.init(this.getApplicationContext());
    super.onCreate();
  }
}

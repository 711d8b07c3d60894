/*
 * Each run starts a new SplashTask for the splash screen, passing its context and three empty
 * string arguments. A new task is needed each time, since an AsyncTask can be executed only once.
 */
package com.syvovia.creader;

// Starts the splash screen's background task.
class SplashStartRunnable implements Runnable {
  public SplashStartRunnable(SplashScreen owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    SplashTask task = new SplashTask(owner, owner.context);
    task.execute(new String[] { "", "", "" });

  }

  final SplashScreen owner;
}

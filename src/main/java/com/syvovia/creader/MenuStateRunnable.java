/*
 * Runnable that calls MainActivity.onReady if the activity reports it is ready, and otherwise
 * calls retry, leaving any further polling to the activity.
 */
package com.syvovia.creader;

class MenuStateRunnable implements Runnable {
    final MainActivity activity;

    MenuStateRunnable(MainActivity context) {
        activity = context;
    }

    public void run() {
        if (activity.isReady()) {
        	activity.onReady();
        }
        else {
        	activity.retry();
        }

    }

}

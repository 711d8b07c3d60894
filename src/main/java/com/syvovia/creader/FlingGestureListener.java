/*
 * Gesture callbacks for the banner flipper on MainActivity. A mostly horizontal fling pages the
 * flipper forward or back with matching slide animations and restarts auto-flipping. A confirmed
 * single tap opens a market details page chosen by the child currently shown.
 */
package com.syvovia.creader;

import android.content.Intent;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;

class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
    final MainActivity activity;

    FlingGestureListener(MainActivity context) {
        activity = context;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean retVal = false;
        System.out.println(" in onFling() :: ");
        // More than 250 px of vertical travel means the gesture is not taken as a horizontal
        // swipe, and the fling is ignored.
        if ((Math.abs(e1.getY() - e2.getY())) > 250) {
            retVal = false;
        }
        else {
            // right to left swipe
            if ((e1.getX() - e2.getX()) > 120 && Math.abs(velocityX) > 200) {
                // Auto-flipping is stopped before the manual move and restarted after it, so the
                // timer does not advance during the change.
                activity.bannerFlipper.stopFlipping();
                activity.bannerFlipper.setInAnimation(activity.context, R.anim.in_right);
                activity.bannerFlipper.setOutAnimation(activity.context, R.anim.out_left);
                activity.bannerFlipper.showNext();
                activity.bannerFlipper.setAutoStart(true);
                activity.bannerFlipper.startFlipping();
            }
            else if ((e2.getX() - e1.getX()) > 120 && Math.abs(velocityX) > 200) {
                activity.bannerFlipper.stopFlipping();
              
                activity.bannerFlipper.setInAnimation(activity.context, R.anim.in_left);
                activity.bannerFlipper.setOutAnimation(activity.context, R.anim.out_right);
                activity.bannerFlipper.showPrevious();
                activity.bannerFlipper.setAutoStart(true);
                activity.bannerFlipper.startFlipping();
                
                // After the backward move, the forward animations are set again so later automatic
                // flips slide in from the right as usual.
                activity.bannerFlipper.setInAnimation(activity.context, R.anim.in_right);
                activity.bannerFlipper.setOutAnimation(activity.context, R.anim.out_left);
            }
            // The superclass returns false, so the flip happens but the fling is not reported as
            // consumed.
            retVal = super.onFling(e1, e2, velocityX, velocityY);
        }
        return retVal;
    }


    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Child indexes 0 to 2 each map to one market page; any other index opens nothing.
        switch (activity.bannerFlipper.getDisplayedChild()) {
            case 0:
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app1")));
                break;
            case 1:
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app2")));
                break;
            case 2:
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app3")));
                break;

            default:
                break;
        }
        return super.onSingleTapConfirmed(e);
    }
}

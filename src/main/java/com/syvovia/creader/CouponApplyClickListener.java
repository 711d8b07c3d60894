/*
 * On click, reads the coupon field from the given layout, trims it, upper-cases it and passes the
 * result to MainActivity.applyCoupon.
 */
package com.syvovia.creader;

import android.view.View;
import android.widget.EditText;

class CouponApplyClickListener implements View.OnClickListener {
    final MainActivity activity;
    final View view;

    CouponApplyClickListener(MainActivity context, View layout) {
        activity = context;
        view = layout;
    }

    @Override
    public void onClick(View v) {
        final EditText couponValue = view.findViewById(R.id.couponValue);
        // Normalising here means "  abc1 " reaches applyCoupon as "ABC1"; toUpperCase without a
        // locale uses the device default.
        String couponApply = couponValue.getText().toString().trim().toUpperCase();
		activity.applyCoupon(couponApply);
    }

}

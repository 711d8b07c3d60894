package com.syvovia.creader;

import android.content.Context;
import android.content.SharedPreferences;

// The reader's page range (first and last page, as typed), kept for the Reader to offer.
class RangeSettings {
    final SharedPreferences prefs;
    String firstValue = "", secondValue = "";
    boolean prompting;

    RangeSettings(Context context) {
        // A private preferences file named "reader", shared by every RangeSettings.
        prefs = context.getSharedPreferences("reader", Context.MODE_PRIVATE);
    }

    /**
     * The setters change only the fields; nothing is stored until saveValues().
     */
    void setFirstValue(String value) { firstValue = value; }

    void setSecondValue(String value) { secondValue = value; }

    void setPrompting(boolean prompting) { this.prompting = prompting; }

    void saveValues() {
        // Stored as typed under "first" and "second"; apply() writes in the background.
        prefs.edit().putString("first", firstValue).putString("second", secondValue).apply();
    }
}

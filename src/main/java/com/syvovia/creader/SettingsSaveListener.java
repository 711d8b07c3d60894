/*
 * Save button of a two-field settings dialog: copies both inputs' text into lib.rangeSettings,
 * saves it, dismisses the dialog, and clears the prompting flag.
 */
package com.syvovia.creader;

import android.content.DialogInterface;
import android.widget.EditText;

class SettingsSaveListener implements DialogInterface.OnClickListener {

    final Lib lib;
    final EditText firstInput;
    final EditText secondInput;

    SettingsSaveListener(Lib lib, EditText firstInput, EditText secondInput) {
        this.lib = lib;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String firstText = firstInput.getText().toString();
        String secondText = secondInput.getText().toString();
        lib.rangeSettings.setFirstValue(firstText);
        lib.rangeSettings.setSecondValue(secondText);
        lib.rangeSettings.saveValues();
        dialog.dismiss();
        // Runs last, so the flag is cleared only after the values are saved and the dialog is
        // gone.
        lib.rangeSettings.setPrompting(false);
    }
}

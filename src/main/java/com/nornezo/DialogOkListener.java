package com.nornezo;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The OK button of App.showDialog finishes the activity that showed it.
 */
final class DialogOkListener implements DialogInterface.OnClickListener {
    private Activity activity;

    DialogOkListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}

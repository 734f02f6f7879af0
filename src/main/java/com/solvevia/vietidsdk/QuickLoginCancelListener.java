package com.solvevia.vietidsdk;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog closes the quick login screen, as in the login screen.
 */
class QuickLoginCancelListener implements DialogInterface.OnCancelListener {
    private final VietIdQuickLoginActivity activity;

    QuickLoginCancelListener(VietIdQuickLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}

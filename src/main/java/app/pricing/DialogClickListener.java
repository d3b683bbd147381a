/*
 * Forwards a dialog button click, with the dialog and the pressed button index, to
 * MainActivity.dismissDialog.
 */
package app.pricing;

import ai.jalrotro.blindvpn.MainActivity;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.onDeclineClicked(dialog, which);
    }
}

/*
 * Builds and shows a one-button alert dialog with a title, a message and an optional success or
 * failure icon, keeping no state between calls.
 */
package com.obratra.src;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {
    public DialogHelper(){}

    public void showAlert(Context context, String title, String message,Boolean success){
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // A null success leaves the dialog without an icon; true picks the success drawable and
        // false picks the fail drawable.
        if(success!=null)
        {
            alertDialog.setIcon((success) ? R.drawable.success : R.drawable.fail);
        }
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Tamam",
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }});

        alertDialog.show();
    }
}

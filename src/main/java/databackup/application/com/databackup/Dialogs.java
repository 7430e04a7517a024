/*
 * Wraps AlertDialog.Builder in one static call for short messages.
 */
package databackup.application.com.databackup;

import android.app.AlertDialog;
import android.content.Context;

public class Dialogs
{
    //Shows a message with an OK button that closes it
    public static void showMessage(Context context, String message)
    {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
    }
}

/*
 * Broadcast receiver whose onReceive is empty, so any intent delivered to it is ignored.
 */
package databackup.application.com.databackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiver extends BroadcastReceiver {

    public SmsReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

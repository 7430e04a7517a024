/*
 * Drives a single app notification with the fixed id 12345 from one shared builder: the Visible
 * methods post it, the InVisible methods cancel it, and writeOnNotification sets its title and
 * text and then posts it again. All state is static, so callers must assign notificationbuilder,
 * and activity for the overloads that take no Context, before these calls do anything. Every
 * method returns silently while the builder is null.
 */
package databackup.application.com.databackup;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.Button;

//This class is used to show and update the notification of the app
public class NotificationViewer
{
    /**
     * Reused by every post, so a title set by writeOnNotification stays on later
     * NotificationVisible calls.
     */
    public static NotificationCompat.Builder notificationbuilder;
    /**
     * Supplies the NotificationManager for the overloads that take no Context, so it must be set
     * before those run with a builder present.
     */
    public static Activity activity;
    public static Intent intent;
    public static Button btnupload;

    public static void NotificationVisible()
    {

        if(notificationbuilder != null)
        {
            NotificationManager nmanager = (NotificationManager)activity.getSystemService(activity.NOTIFICATION_SERVICE);
            // Reusing id 12345 makes notify replace the existing notification instead of adding a
            // second one.
            nmanager.notify(12345, notificationbuilder.build());
        }
    }

    public static void NotificationVisible(Context Cont)
    {
        if(notificationbuilder != null)
        {
            NotificationManager nmanager = (NotificationManager)Cont.getSystemService(Cont.NOTIFICATION_SERVICE);
            nmanager.notify(12345, notificationbuilder.build());
        }
    }

    public static void NotificationInVisible()
    {
        if(notificationbuilder != null)
        {
            NotificationManager nmanager = (NotificationManager)activity.getSystemService(activity.NOTIFICATION_SERVICE);
            // Cancels by the same id, so it removes whatever any method here last posted.
            nmanager.cancel(12345);
        }
    }

    public static void NotificationInVisible(Context Cont)
    {
        if(notificationbuilder != null)
        {
            NotificationManager nmanager = (NotificationManager)Cont.getSystemService(Cont.NOTIFICATION_SERVICE);
            nmanager.cancel(12345);
        }
    }

    public static void writeOnNotification(String title, String msg)
    {
        // This overload also checks activity because it gets the manager from it; the Context
        // overload below needs only the builder.
        if(notificationbuilder != null && activity!= null)
        {
            notificationbuilder.setContentTitle(title);
            notificationbuilder.setContentText(msg);
            NotificationManager nmanager = (NotificationManager)activity.getSystemService(activity.NOTIFICATION_SERVICE);
            nmanager.notify(12345, notificationbuilder.build());
        }
    }

    public static void writeOnNotification(Context Cont, String title, String msg)
    {
        if(notificationbuilder != null)
        {
            notificationbuilder.setContentTitle(title);
            notificationbuilder.setContentText(msg);
            NotificationManager nmanager = (NotificationManager)Cont.getSystemService(Cont.NOTIFICATION_SERVICE);
            nmanager.notify(12345, notificationbuilder.build());
        }
    }
}

/*
 * Static references to the main page's views, shared by the activity and both services. Every
 * public method wraps its change in a Runnable handed to post, which queues it on Config.handler.
 * Flags stored in StoredVariable decide which icon each category shows.
 */
package databackup.application.com.databackup;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The main page's views, changed from the services' worker threads too: every change is posted to
 * Config.handler, except setNotifTextNoThread.
 */
public class Components
{
    public static ImageButton btncontact, btnsms, btncalllog, btnpic;
    public static Button btnbkuppage, btnrestpage, btnaction;
    public static TextView txtnotif;

    /**
     * Drops the change silently when the handler or txtnotif is not set; txtnotif is used as the
     * sign that the page's views exist, even for changes to other views.
     */
    private static void post(Runnable r)
    {
        if(Config.handler != null && txtnotif != null)
            Config.handler.post(r);
    }

    //Shows each category blue or grey from its stored backup flag
    public static void imgButtonsForBackup(Context context)
    {
        showPicked(context, "BACKUP_");
    }

    //Shows each category blue or grey from its stored restore flag
    public static void imgButtonsForRestore(Context context)
    {
        showPicked(context, "RESTORE_");
    }

    /**
     * The prefix picks the flag set: "BACKUP_" + "SMS" reads BACKUP_SMS, the same flag
     * BackupService checks.
     */
    private static void showPicked(Context context, String prefix)
    {
        setImageBg(context, btncontact, StoredVariable.getBoolean(prefix + "CONTACT") ? R.drawable.contact_blue : R.drawable.contact_grey);
        setImageBg(context, btnsms, StoredVariable.getBoolean(prefix + "SMS") ? R.drawable.sms_blue : R.drawable.sms_grey);
        setImageBg(context, btncalllog, StoredVariable.getBoolean(prefix + "CALL_LOG") ? R.drawable.call_log_blue : R.drawable.call_log_grey);
        setImageBg(context, btnpic, StoredVariable.getBoolean(prefix + "PICS") ? R.drawable.pic_blue : R.drawable.pic_grey);
    }

    public static void setNotifText(final String text)
    {
        post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the handler's thread; text is final so the Runnable can capture
                // it.
                txtnotif.setText(text);
            }
        });
    }

    //Only for the main thread
    public static void setNotifTextNoThread(String text)
    {
        txtnotif.setText(text);
    }

    public static void setImageBg(final Context context, final ImageButton button, final int drawable)
    {
        post(new Runnable() {
            @Override
            public void run() {
                // context, button and drawable are captured as final for the deferred call.
                button.setImageDrawable(context.getResources().getDrawable(drawable));
            }
        });
    }

    //Category buttons can't be clicked while a backup or restore runs
    public static void disableButtons()
    {
        setEnabled(false, btncontact, btnsms, btncalllog, btnpic);
    }

    public static void enableButtons()
    {
        setEnabled(true, btncontact, btnsms, btncalllog, btnpic);
    }

    /**
     * thread: true when called from another thread than the main page's, so the change is posted.
     */
    public static void disableActionButton(boolean thread)
    {
        // With thread false the button is changed directly, so the caller must be on the main
        // thread.
        if(thread)
            setEnabled(false, btnaction);
        else
            btnaction.setEnabled(false);
    }

    public static void enableActionButton(boolean thread)
    {
        if(thread)
            setEnabled(true, btnaction);
        else
            btnaction.setEnabled(true);
    }

    public static void enableBkupPageBtn()
    {
        setEnabled(true, btnbkuppage);
    }

    public static void enableRstrPageBtn()
    {
        setEnabled(true, btnrestpage);
    }

    public static void resetRestoreBtn()
    {
        post(new Runnable() {
            @Override
            public void run() {
                // Sets the action button back to the start-restore image.
                btnaction.setBackgroundResource(R.drawable.start_rstr_btn);
            }
        });
    }

    /**
     * One Runnable covers all the views, so they change together in a single posted step.
     */
    private static void setEnabled(final boolean enabled, final View... views)
    {
        post(new Runnable() {
            @Override
            public void run() {
                for(View v : views)
                    v.setEnabled(enabled);
            }
        });
    }
}

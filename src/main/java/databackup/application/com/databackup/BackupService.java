/*
 * Runs a backup as a started service on one worker thread, walking the categories whose BACKUP_
 * flag is set. Each category goes through start, then its reader writes a JSON file and upload
 * posts it, then end shows the result on the page and in the notification. Pictures skip the file
 * step: backupPictures sends each file and keeps a local table of the ones already sent. finish
 * always runs last on that thread; it clears the stop flag and the "backup" flag, restores the
 * page's buttons and stops the service.
 */
package databackup.application.com.databackup;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.ImageButton;

import java.io.File;
import java.util.ArrayList;

/**
 * Backs up the selected categories in a fixed order (contacts, call logs, SMS, then pictures) on
 * one worker thread: each is written to its file and uploaded to the server, with progress shown
 * through Components and the notification.
 */
public class BackupService extends Service {

    /**
     * Shared stop flag, checked between and inside steps; SMS and Pictures read it too.
     */
    public static volatile boolean stopthread=false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.d("BKUP","BACKUP SERVICE START");
        // Initialized before the flags are written here and read by the worker thread.
        StoredVariable.initialize(this);
        // Marks a run in progress; finish sets it back to false.
        StoredVariable.putValue("backup",true);
        // setOngoing(true) keeps the notification from being swiped away while the backup runs.
        NotificationViewer.notificationbuilder=new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Backup")
                .setOngoing(true);
        NotificationViewer.NotificationVisible(this);
        // The work goes to a new thread so onStartCommand returns at once and file, database and
        // network work stay off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each step checks stopthread before it starts, so a cancel between categories
                // skips the rest; a category already begun runs to its end.
                if(StoredVariable.getBoolean("BACKUP_CONTACT") && !stopthread)
                {
                    start(Components.btncontact, R.drawable.contact_downloading, "Contacts");
                    // && short-circuits: the upload is tried only when the JSON file was written,
                    // and either failing marks Contacts failed.
                    boolean ok=new Contacts(getApplicationContext()).backupContacts() && upload(FileManager.CONTACT_BKUP_FILE, FileManager.getFile(FileManager.CONTACT_BKUP_FILE));
                    end(ok, Components.btncontact, R.drawable.contact_done, R.drawable.contact_failed, "Contacts");
                }

                if(StoredVariable.getBoolean("BACKUP_CALL_LOG") && !stopthread)
                {
                    start(Components.btncalllog, R.drawable.call_log_downloading, "Call logs");
                    boolean ok=new CallLogs(getApplicationContext()).backupCallLogs() && upload(FileManager.CALL_LOGS_BKUP_FILE, FileManager.getFile(FileManager.CALL_LOGS_BKUP_FILE));
                    end(ok, Components.btncalllog, R.drawable.call_log_done, R.drawable.call_log_fail, "Call logs");
                }

                if(StoredVariable.getBoolean("BACKUP_SMS") && !stopthread)
                {
                    start(Components.btnsms, R.drawable.sms_downloading, "SMS");
                    boolean ok=new SMS(getApplicationContext()).backupSMS() && upload(FileManager.SMS_BKUP_FILE, FileManager.getFile(FileManager.SMS_BKUP_FILE));
                    end(ok, Components.btnsms, R.drawable.sms_done, R.drawable.sms_failed, "SMS");
                }

                if(StoredVariable.getBoolean("BACKUP_PICS") && !stopthread)
                {
                    start(Components.btnpic, R.drawable.pic_downloading, "Pictures");
                    // backupPictures does both the listing and the uploads, so there is no
                    // separate upload call here.
                    end(backupPictures(), Components.btnpic, R.drawable.pic_done, R.drawable.pic_failed, "Pictures");
                }
                // Two-second pause so the results show before the final reset, skipped when cancelled.
                if(!stopthread) {
                    try {
                        Thread.sleep(2000);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached whether the run finished or was cancelled.
                finish();
            }
        }).start();
        // START_STICKY lets the system restart the service if its process is killed; the intent is
        // not read, so a null intent on restart is harmless.
        return START_STICKY;
    }

    /**
     * Shows the in-progress icon and puts the same message on the page and in the notification.
     */
    private void start(ImageButton button, int drawable, String name) {
        Components.setImageBg(getApplicationContext(), button, drawable);
        Components.setNotifText("Backing up " + name + "...");
        NotificationViewer.writeOnNotification(this, "Backup", "Backing up " + name + "...");
    }

    private void end(boolean ok, ImageButton button, int done, int failed, String name) {
        // With name "SMS" this gives "SMS backed up Successfully!" or "Unable to backup SMS!".
        String text=ok ? name + " backed up Successfully!" : "Unable to backup " + name + "!";
        Components.setImageBg(getApplicationContext(), button, ok ? done : failed);
        Components.setNotifText(text);
        NotificationViewer.writeOnNotification(this, "Backup", text);
    }

    //Stores the file on the server as name under the user's folder
    private boolean upload(String name, File file) {
        return ConnectToCloud.uploadFile(Config.ADDR+"/upload.php?id="+Config.USER_ID+"&name="+name, file);
    }

    /**
     * Uploads each picture not yet recorded in uploadedpics.db and records it there, so the next
     * backup skips it. False when an upload fails or the backup is stopped.
     */
    private boolean backupPictures() {
        ArrayList<String> pictures=new Pictures(getApplicationContext()).backupPictures("");
        // The database is kept in the app's private storage between runs, which is what lets a
        // later backup skip pictures already sent.
        SQLiteDatabase db=openOrCreateDatabase("uploadedpics.db",MODE_PRIVATE,null);
        try {
            for(int i=0; i<pictures.size(); i++) {
                // Checked before each picture, so a cancel keeps the earlier uploads recorded and
                // the next run carries on after them.
                if(stopthread)
                    return false;
                String path=pictures.get(i);
                // The counter is 1-based and counts skipped pictures too, since it is shown before
                // the lookup: i = 0 of 10 shows "1 of 10".
                Components.setNotifText("Uploading Pictures... "+(i+1)+" of "+pictures.size());
                NotificationViewer.writeOnNotification(this, "Backup", "Uploading Pictures... "+(i+1)+" of "+pictures.size());
                // Lookup is by full path, so a picture moved to another folder counts as new and
                // is sent again.
                Cursor cur=db.rawQuery("SELECT pic_id FROM pics WHERE file=?", new String[]{path});
                boolean uploaded=cur.getCount()>0;
                cur.close();
                if(uploaded)
                    continue;
                File file=new File(path);
                if(!upload("pics/"+file.getName(), file))
                    return false;
                ContentValues values=new ContentValues();
                values.put("file", path);
                // The row is written only after a successful upload, so a failed picture is tried
                // again on the next backup.
                db.insert("pics", null, values);
            }
        }
        finally {
            // finally closes the database on every exit, including the early false returns.
            db.close();
        }
        return true;
    }

    //Runs on the worker thread at the end, as RestoreService's onDestroy does for restore
    private void finish() {
        Log.d("BKUP", "BACKUP END");
        // Read before the flag is reset on the next line, which is the only point where a cancel
        // can still be told apart from a normal end.
        if(stopthread)
            Components.setNotifText("Backup Cancelled!");
        stopthread=false;
        StoredVariable.putValue("backup",false);
        NotificationViewer.NotificationInVisible(this);
        Config.option= Option.sel_option.STARTBACKUP;
        // The page's button and handler may not be set; when both are, the change is posted so it
        // runs on the page's thread.
        if(Config.BKUPRESTBUT!=null && Config.handler!=null)
            Config.handler.post(new Runnable() {
                @Override
                public void run() {
                    Config.BKUPRESTBUT.setBackgroundResource(R.drawable.start_bkup_btn);
                }
            });
        Components.enableButtons();
        Components.enableBkupPageBtn();
        Components.enableRstrPageBtn();
        Components.imgButtonsForBackup(getApplicationContext());
        Components.enableActionButton(true);
        // Called after the page is reset, so the service ends only once the run is fully wound
        // down.
        stopSelf();
    }
}

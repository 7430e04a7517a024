/*
 * Runs a restore inside a started service: onStartCommand marks the run in StoredVariable and
 * starts one worker thread. For each category enabled in preferences, the worker downloads the
 * user's backup file from Config.ADDR and hands it to Contacts, CallLogs or SMS, then copies the
 * picture folder one file at a time. Each step updates a button image and the notification text
 * through Components. The static stopthread flag is checked between and inside steps, so a cancel
 * skips the rest. The volatile done and interupted flags tell onDestroy how the run ended, and the
 * worker calls onDestroy itself when it stops.
 */
package databackup.application.com.databackup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.net.URL;

import org.json.JSONArray;

public class RestoreService extends Service {

    public static final String KEY_MESSAGE="KEY_MESSAGE";
    public static final String KEY_RECEIVER="KEY_RECEIVER";
    public static final int RESULT_OK=1;
    public static Activity activity=null;

    /**
     * Shared cancel flag: the worker checks it before each step and SMS.restoreSMS checks it per
     * message. onDestroy leaves it true unless done was set first.
     */
    public static volatile boolean stopthread=false;
    private Thread t=null;
    /**
     * Set by the worker once it has stopped on its own, either after the last category or on
     * download code -2 or -1. onDestroy uses it to clear stopthread and then resets it.
     */
    private volatile boolean done=false;
    /**
     * Set when any category fails or is cut short; it makes onDestroy store restoring=true, and
     * onDestroy then clears it.
     */
    private volatile boolean interupted=false;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.d("BKUP","SERVICE START");
        // StoredVariable has to be initialized before the worker's getBoolean calls; 'restore'
        // stays true until onDestroy clears it.
        StoredVariable.initialize(this);
        StoredVariable.putValue("restore",true);
        Log.d("BKUP","RESTORE START");
        // All downloads and provider writes run on this thread, not the main thread. Each category
        // block runs on its own and only when its RESTORE_* preference is true and no cancel is
        // pending.
        t=new Thread(new Runnable() {
            @Override
            public void run() {
                // Creates bkup and then bkup/pictures in that order, since mkdir creates only one
                // level; the downloads below write into these folders.
                File dir=new File(Environment.getExternalStorageDirectory(),"bkup");
                if(!dir.exists())
                    dir.mkdir();

                dir=new File(Environment.getExternalStorageDirectory(),"bkup/pictures");
                if(!dir.exists())
                    dir.mkdir();

                // Download result code: 1 leads to the restore step, 0 marks only that category
                // failed and lets later ones run, and -2 and -1 end the whole run.
                int u;
                if(StoredVariable.getBoolean("RESTORE_CONTACT") && !stopthread)
                {
                    Log.d("BKUP", "RESTORE CONTACT");
                    Components.setImageBg(getApplicationContext(),Components.btncontact, R.drawable.contact_downloading);
                    DownloadFile down=new DownloadFile();
                    Log.d("BKUP",Config.ADDR+"/usr_bkups/"+Config.USER_ID+"/contact.json");
                    // Checks the cancel flag again after the UI update, so a cancel that arrives
                    // in between skips the download.
                    if(!stopthread) {
                        Components.setNotifText("Downloading Contact file...");
                        // Saved under bkup/ with FileManager.CONTACT_BKUP_FILE as the name;
                        // Contacts.restoreContacts runs only on code 1.
                        u = down.download(Config.ADDR + "/usr_bkups/" + Config.USER_ID + "/contact.json", "bkup/" + FileManager.CONTACT_BKUP_FILE);
                        if (u == 1) {
                            Log.d("BKUP", "FILE DOWNLOADED");
                            Contacts contacts = new Contacts(getApplicationContext());
                            if (contacts.restoreContacts()) {
                                Components.setImageBg(getApplicationContext(),Components.btncontact, R.drawable.contact_done);
                                Components.setNotifText("Contacts restored Successfully!");
                            } else {
                                Components.setImageBg(getApplicationContext(),Components.btncontact, R.drawable.contact_failed);
                                Components.setNotifText("Unable to restore Contacts!");
                                // A failure only marks the run interrupted; the call log, SMS and
                                // picture blocks still run.
                                interupted = true;
                            }
                        } else if (u == 0) {
                            Components.setImageBg(getApplicationContext(), Components.btncontact, R.drawable.contact_failed);
                            Components.setNotifText("Unable to restore Contacts!");
                            interupted = true;
                        } else if (u == -2) {
                            Components.setNotifText("SD card full! Free some space...");
                            done = true;
                            interupted = true;
                            onDestroy();
                            return;
                        } else if (u == -1) {
                            done = true;
                            interupted = true;
                            onDestroy();
                            return;
                        }
                    }
                }


                // Same download-then-restore sequence as contacts, using call_logs.json and
                // CallLogs.restoreCallLogs.
                if(StoredVariable.getBoolean("RESTORE_CALL_LOG") && !stopthread)
                {
                    Log.d("BKUP","RESTORE CALL LOG");
                    Components.setImageBg(getApplicationContext(), Components.btncalllog,R.drawable.call_log_downloading);
                    Components.setNotifText("Restoring Call logs...");
                    DownloadFile down=new DownloadFile();
                    Log.d("BKUP",Config.ADDR+"/usr_bkups/"+Config.USER_ID+"/call_logs.json");
                    if(!stopthread) {
                        Components.setNotifText("Downloading Call log file...");
                        u=down.download(Config.ADDR+"/usr_bkups/"+Config.USER_ID+"/call_logs.json","bkup/"+FileManager.CALL_LOGS_BKUP_FILE);
                        Log.d("DOWNLOAD", u + "");
                        if(u==1)
                        {
                            Log.d("BKUP", "FILE DOWNLOADED");
                            CallLogs calllogs = new CallLogs(getApplicationContext());
                            if(calllogs.restoreCallLogs()==true) {
                                Components.setImageBg(getApplicationContext(),Components.btncalllog, R.drawable.call_log_done);
                                Components.setNotifText("Call logs restored Successfully!");
                            }
                            else {
                                Components.setImageBg(getApplicationContext(),Components.btncalllog, R.drawable.call_log_fail);
                                Components.setNotifText("Unable to restore Call logs!");
                                interupted=true;
                            }
                        }
                        else if(u==0)
                        {
                            Components.setImageBg(getApplicationContext(),Components.btncalllog, R.drawable.call_log_fail);
                            Components.setNotifText("Unable to restore Call logs!");
                            interupted=true;
                        }
                        else if(u==-2) {
                            Components.setNotifText("SD card full! Free some space...");
                            done = true;
                            interupted=true;
                            onDestroy();
                            return;
                        }
                        else if(u==-1)
                        {
                            done=true;
                            interupted=true;
                            onDestroy();
                            return;
                        }
                    }
                }


                // Same sequence for sms.json. SMS.restoreSMS also stops on stopthread partway
                // through and still returns true, so a cancel there shows the done image.
                if(StoredVariable.getBoolean("RESTORE_SMS") && !stopthread)
                {
                    Log.d("BKUP","RESTORE SMS");
                    Components.setImageBg(getApplicationContext(),Components.btnsms, R.drawable.sms_downloading);
                    DownloadFile down=new DownloadFile();
                    Log.d("BKUP",Config.ADDR+"/usr_bkups/"+Config.USER_ID+"/sms.json");
                    if(!stopthread) {
                        Components.setNotifText("Downloading SMS file...");
                        u=down.download(Config.ADDR + "/usr_bkups/" + Config.USER_ID + "/sms.json", "bkup/" + FileManager.SMS_BKUP_FILE);
                        if(u==1)
                        {
                            Log.d("BKUP", "FILE DOWNLOADED");
                            SMS sms = new SMS(getApplicationContext());
                            if(sms.restoreSMS()) {
                                Components.setImageBg(getApplicationContext(),Components.btnsms, R.drawable.sms_done);
                                Components.setNotifText("SMS restored Successfully!");
                            }
                            else {
                                Components.setImageBg(getApplicationContext(),Components.btnsms, R.drawable.sms_failed);
                                Components.setNotifText("Unable to restore SMS!");
                                interupted=true;
                            }
                        }
                        else if(u==0){
                            Components.setImageBg(getApplicationContext(),Components.btnsms, R.drawable.sms_failed);
                            Components.setNotifText("Unable to restore SMS!");
                            interupted=true;
                        }
                        else if(u==-2) {
                            Components.setNotifText("SD card full! Free some space...");
                            done = true;
                            interupted=true;
                            onDestroy();
                            return;
                        }
                        else if(u==-1)
                        {
                            done=true;
                            interupted=true;
                            onDestroy();
                            return;
                        }
                    }
                }

                // Pictures have no single backup file: piclist.php returns a JSON array of file
                // names, and each one is downloaded to bkup/pictures/ under the same name.
                if(StoredVariable.getBoolean("RESTORE_PICS") && !stopthread)
                {
                    Log.d("BKUP","RESTORE PICS");
                    // Set when the loop stops on a failed download or a cancel; after the loop it
                    // selects the failed image.
                    boolean f=false;
                    Components.setImageBg(getApplicationContext(), Components.btnpic,R.drawable.pic_downloading);

                    Components.setNotifText("Preparing Pictures to Download...");
                    String response=ConnectToCloud.connectAndProcess(Config.ADDR+"/piclist.php?id="+Config.USER_ID);
                    if(response!=null) {
                        try {
                            JSONArray arr = new JSONArray(response);
                            // Counts only real files, so the skipped directory entries and index
                            // pages are neither numbered nor in the total.
                            int counter = 0, total = 0;
                            for (int y = 0; y < arr.length(); y++)
                                if (!(arr.getString(y).equals(".") || arr.getString(y).equals("..") || arr.getString(y).equals("index.htm") || arr.getString(y).equals("index.html")))
                                    total++;
                            for (int y = 0; y < arr.length(); y++) {
                                // A cancel during the list goes to the else branch, which marks
                                // pictures failed and leaves the loop.
                                if(!stopthread) {
                                    if (arr.getString(y).equals(".") || arr.getString(y).equals("..") || arr.getString(y).equals("index.htm") || arr.getString(y).equals("index.html"))
                                        continue;

                                    counter++;
                                    Components.setNotifText("Restoring Pictures... " + counter + " of " + total);
                                    DownloadFile down = new DownloadFile();
                                    Log.d("BKUP", "DOWNLOADING PICTURE '" + arr.getString(y) + "'");

                                    File tf = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "bkup/pictures/" + arr.getString(y));
                                    // Skips a file already on the card when its size equals the
                                    // remote length. For example, a local 2048-byte photo with a
                                    // remote length of 2048 is not fetched again, while a 0-byte
                                    // local copy or one of another size is downloaded again.
                                    if (tf.exists() && tf.length() > 0) {
                                        long length = FileManager.remoteFileLength(new URL(Config.ADDR + "/usr_bkups/" + Config.USER_ID + "/pics/" + arr.getString(y)));
                                        if (length == tf.length())
                                            continue;
                                    }
                                    u = down.download(Config.ADDR + "/usr_bkups/" + Config.USER_ID + "/pics/" + arr.getString(y), "bkup/pictures/" + arr.getString(y));
                                    // Code 0 stops the picture loop at the first failed file; the
                                    // files fetched before it stay on the card.
                                    if (u == 0) {
                                        Components.setImageBg(getApplicationContext(), Components.btnpic,R.drawable.pic_failed);
                                        Components.setNotifText("Unable to restore Pictures!");
                                        f = true;
                                        interupted=true;
                                        break;
                                    }
                                    else if(u==-2){
                                        Components.setNotifText("SD card full! Free some space...");
                                        interupted=true;
                                        done=true;
                                        onDestroy();
                                        return;
                                    }
                                    else if(u==-1)
                                    {
                                        done=true;
                                        interupted=true;
                                        onDestroy();
                                        return;
                                    }
                                    else if(u==1)
                                    {
                                        Log.d("BKUP", "PICTURE '" + arr.getString(y) + "' DOWNLOADED");
                                    }
                                }
                                else{
                                    Components.setImageBg(getApplicationContext(), Components.btnpic,R.drawable.pic_failed);
                                    f=true;
                                    interupted=true;
                                    break;
                                }
                            }
                            // f stays false when every listed file was downloaded or skipped as
                            // current, including an empty list, and then the done image is shown.
                            if (f) {
                                Components.setImageBg(getApplicationContext(), Components.btnpic,R.drawable.pic_failed);
                            } else {
                                Components.setImageBg(getApplicationContext(),Components.btnpic, R.drawable.pic_done);
                            }
                        } catch (Exception ex) {
                            Components.setImageBg(getApplicationContext(), Components.btnpic,R.drawable.pic_failed);
                            interupted=true;
                            ex.printStackTrace();
                        }
                    }
                    else{
                        // A null response from ConnectToCloud marks pictures failed without any
                        // download.
                        Components.setImageBg(getApplicationContext(), Components.btnpic,R.drawable.pic_failed);
                        interupted=true;
                    }
                }
                // Reached after every enabled category ran or was skipped; done lets onDestroy
                // clear stopthread for the next run.
                done=true;

                // After a run that was not cancelled, the worker waits two seconds before
                // onDestroy resets the restore screen; a cancel skips the wait.
                if(!stopthread) {
                    try {
                        Thread.sleep(2000);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Ends the run by calling onDestroy directly, so the reset below runs on this
                // worker thread.
                onDestroy();
            }
        });
        t.start();
        // START_STICKY asks the system to recreate the service if it is killed. onStartCommand
        // never reads its intent, so a recreated start, even with a null intent, begins a new
        // restore.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 'restoring' ends false after a clean run and true after a cancel or any failure; the two
        // checks below can only set it back to true.
        StoredVariable.putValue("restoring",false);
        Log.d("BKUP", "RESTORE END");
        if(stopthread){
            Components.setNotifText("Restore Cancelled!");
            StoredVariable.putValue("restoring",true);
        }
        if(interupted){
            StoredVariable.putValue("restoring",true);
            interupted=false;
        }
        // If the system destroys the service while the worker is still running, done is false and
        // stopthread stays true, so the worker skips its remaining categories. When the worker
        // itself set done first, stopthread is cleared here.
        stopthread=true;
        if(done) {
            stopthread = false;
            done=false;
        }

        Log.d("STOPTHREAD NOW",""+stopthread);
        Log.d("BKUP", "RESTORE SERVICE DESTROYED");

        StoredVariable.putValue("restore",false);

        // The button background changes through Config.handler.post, so that change runs on the
        // handler's thread; it is skipped unless both the button and the handler are set.
        if(Config.BKUPRESTBUT!=null && Config.handler!=null)
            Config.handler.post(new Runnable() {
                @Override
                public void run() {
                    Config.BKUPRESTBUT.setBackgroundResource(R.drawable.start_rstr_btn);
                }
            });
        // Puts the option back to STARTRESTORE and enables again the controls used to start a
        // backup or restore.
        Config.option= Option.sel_option.STARTRESTORE;
        Components.resetRestoreBtn();
        Components.enableButtons();
        Components.enableBkupPageBtn();
        Components.enableRstrPageBtn();
        Components.imgButtonsForRestore(getApplicationContext());
        Components.enableActionButton(true);


        // On KitKat and later only the default SMS app may write to the SMS provider. When SMS
        // restore was selected, this asks the user to make the package in
        // MainPageActivity.defaultSMSAPP the default. FLAG_ACTIVITY_NEW_TASK is needed because the
        // activity is started from a service.
        if(StoredVariable.getBoolean("RESTORE_SMS") && MainPageActivity.currentapiVersion>=Build.VERSION_CODES.KITKAT)
            {
                Log.d("STARTING TO RESTORE","SMS ENABLED");
                Intent intent=new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,MainPageActivity.defaultSMSAPP);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

    }


    /**
     * Asks the user to make this app's own package the default SMS app, the role the SMS provider
     * requires for writes on KitKat and later.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setDefaultSMS(){
        //To change the Default app to SMSApp
        Intent intent = new Intent (Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}

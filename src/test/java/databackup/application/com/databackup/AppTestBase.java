/*
 * Each test starts in startHost with a new server on a temporary folder holding one account.
 * Config.ADDR is pointed at it, the option is reset to STARTBACKUP, new phone providers are
 * registered and storage is sized at 10000 blocks. The app's own threads talk to the real server
 * while the helpers run the main looper's pending tasks with idle() between sleeps, so results
 * posted back to the main thread get handled. next, pay and runService act for the system: they
 * start what the app asked to start and deliver results. The helpers build on each other: login,
 * then paidUserPicksAll, then backup.
 */
package databackup.application.com.databackup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import phone.PhoneProvider;
import server.BackupServer;

/**
 * The host's part for the tests: the server and phone stand-ins, storage size, and a user who logs
 * in through the launcher as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    /**
     * This is the only account the server holds. Tests see it as id "1", both in the stored uid
     * and in stored's folder.
     */
    static final String EMAIL = "ann@example.com", PASSWORD = "secret1";
    BackupServer server;
    PhoneProvider phone;

    @Before
    public void startHost() throws Exception
    {
        server = new BackupServer(0, Files.createTempDirectory("server").toFile(), EMAIL + ":" + PASSWORD);
        Config.ADDR = server.address();
        // Config fields are static, so each test sets them again; a restore test leaves
        // STARTRESTORE behind.
        Config.option = Option.sel_option.STARTBACKUP;
        // The field is kept so a test can replace the providers with empty ones, as RestoreTest
        // does.
        phone = PhoneProvider.register();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
    }

    @After
    public void stopHost() throws InterruptedException
    {
        // Letting requests settle first keeps background calls from reaching a stopped server.
        settle();
        server.stop();
    }

    //Waits until the app's background requests (and the values they store) have settled
    void settle() throws InterruptedException
    {
        // settle loops until the server's request count is unchanged across a 300 ms sleep and one
        // idle pass. For example, a count of 3 that becomes 4 loops again, while 4 then 4 returns.
        int seen;
        do
        {
            seen = server.requests;
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while(seen != server.requests);
    }

    //Idles the main thread until the condition holds, for at most 20 s
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // The condition is checked after each idle pass, so a condition that already holds returns
        // without sleeping. 1000 passes of 20 ms give the 20 s bound.
        for(int i = 0; i < 1000; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        // This fails the test with the message "timed out".
        assertTrue("timed out", false);
    }

    static Login launch()
    {
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    static void type(Activity activity, int id, String text)
    {
        ((EditText)activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    //Opens the activity of the type that the given one started, as the system would
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException
    {
        // A one-element array lets the lambda hand back the intent. getNextStartedActivity removes
        // each intent it returns, so started activities of other classes are dropped while
        // polling.
        Intent[] intent = new Intent[1];
        waitFor(() -> {
            Intent started = shadowOf(from).getNextStartedActivity();
            if(started != null && started.getComponent() != null && started.getComponent().getClassName().equals(type.getName()))
                intent[0] = started;
            return intent[0] != null;
        });
        // A new activity is built with the captured intent so its extras reach it. The old
        // activity is not finished here.
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    //Logs in from the launcher; an unpaid user's main page shows the subscription dialog
    MainPageActivity login() throws InterruptedException
    {
        Login login = launch();
        type(login, R.id.email, EMAIL);
        type(login, R.id.pword, PASSWORD);
        login.findViewById(R.id.login).performClick();
        MainPageActivity main = next(login, MainPageActivity.class);
        // Only an unpaid user waits for the dialog, so the test does not go on before the main
        // page has asked the question.
        if(!StoredVariable.getBoolean("PAID"))
            waitFor(() -> subscriptionDialog() != null);
        // settle lets the main page's start-up requests finish before the caller acts.
        settle();
        return main;
    }

    //The subscription question, when it shows
    static Dialog subscriptionDialog()
    {
        // getShownDialogs keeps dialogs that are already closed, so isShowing filters them out. A
        // btnok view marks the subscription dialog.
        for(Dialog dialog : ShadowDialog.getShownDialogs())
            if(dialog.isShowing() && dialog.findViewById(R.id.btnok) != null)
                return dialog;
        return null;
    }

    //Whether a message starting with the text shows
    static boolean showsMessage(String text)
    {
        // String.valueOf turns a missing message into "null", which matches no real text.
        for(Dialog dialog : ShadowDialog.getShownDialogs())
            if(dialog instanceof AlertDialog && dialog.isShowing()
                    && String.valueOf(shadowOf((AlertDialog)dialog).getMessage()).startsWith(text))
                return true;
        return false;
    }

    //Subscribes from the open dialog; the test, not the phone, delivers the SMS sent result
    static void pay(MainPageActivity main) throws InterruptedException
    {
        subscriptionDialog().findViewById(R.id.btnok).performClick();
        // The OK click must start an activity for a result, and that result is answered with
        // RESULT_OK.
        Intent change = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(change, Activity.RESULT_OK, null);
        // The SMS parameters are read after the result is delivered, so the app must send the SMS
        // while handling that result. The saved intent of its sent PendingIntent is then broadcast
        // with RESULT_OK as the initial result code.
        Intent sent = shadowOf(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
        main.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        // SUBSN is set only by UserFunctions' subscription thread after the server answers success
        // 1. This wait therefore covers the report reaching the server.
        waitFor(() -> StoredVariable.getBoolean("SUBSN"));
    }

    //Runs the service that the main page started, as the system would
    static void runService(MainPageActivity main, Class<? extends android.app.Service> type)
    {
        // getNextStartedService consumes the started intent, which is run once with flags 0 and
        // startId 1.
        Robolectric.buildService(type, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
    }

    //Waits until the backup or restore has ended and the page is usable again
    static void waitForEnd(MainPageActivity main, String running) throws InterruptedException
    {
        // Three things must all hold: the StoredVariable flag named by running (for example
        // "backup") is false, and both buttons are enabled again.
        waitFor(() -> !StoredVariable.getBoolean(running) && main.findViewById(R.id.btnstartaction).isEnabled()
                && main.findViewById(R.id.btnpic).isEnabled());
    }

    //Logs in, pays and picks all four categories on the given page
    MainPageActivity paidUserPicksAll(int page) throws Exception
    {
        MainPageActivity main = login();
        pay(main);
        return pickAll(main, page);
    }

    /**
     * The page button is clicked first, so the four category clicks count for that page.
     */
    static MainPageActivity pickAll(MainPageActivity main, int page)
    {
        main.findViewById(page).performClick();
        for(int id : new int[]{R.id.btncontact, R.id.btnsms, R.id.btncalllog, R.id.btnpic})
            main.findViewById(id).performClick();
        return main;
    }

    /**
     * Arguments alternate key and value, so row("a", "1", "b", "2") gives a=1 and b=2. An odd
     * count throws on the last key.
     */
    static ContentValues row(String... pairs)
    {
        ContentValues values = new ContentValues();
        for(int i = 0; i < pairs.length; i += 2)
            values.put(pairs[i], pairs[i + 1]);
        return values;
    }

    //Two of each on the phone stand-in: contacts, calls, SMS in inbox and sent, pictures
    static void fillPhone(ContentResolver phone) throws Exception
    {
        // For i = 1, each row is made once. The raw contact's id, taken from the returned URI's
        // last segment, links a name row "Friend 1" and a phone row "+44700000001". The call row
        // has type "1", date "1700000000001" and duration "61". The inbox and sent rows are dated
        // "1700000001001". The backup tests expect exactly these strings.
        for(int i = 1; i <= 2; i++)
        {
            String id = phone.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment();
            phone.insert(ContactsContract.Data.CONTENT_URI, row("raw_contact_id", id, "mimetype", StructuredName.CONTENT_ITEM_TYPE, "data1", "Friend " + i));
            phone.insert(ContactsContract.Data.CONTENT_URI, row("raw_contact_id", id, "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", "+4470000000" + i));
            phone.insert(CallLog.Calls.CONTENT_URI, row("number", "+4470000000" + i, "type", "" + i, "date", "170000000000" + i, "duration", "6" + i));
            for(String box : new String[]{"inbox", "sent"})
                phone.insert(Uri.parse("content://sms/" + box), row("address", "+4470000000" + i, "date", "170000000100" + i, "subject", "", "body", box + " text " + i, "read", "1"));
            File picture = external("DCIM/photo" + i + ".jpg");
            picture.getParentFile().mkdirs();
            // The third byte is i, so the two pictures differ. The fifth byte is 42, which
            // RestoreTest reads to tell the phone's copy from a rewritten server copy.
            Files.write(picture.toPath(), new byte[]{(byte)0xFF, (byte)0xD8, (byte)i, 0, 42, (byte)0xFF, (byte)0xD9});
            // _data holds the picture's full path on external storage.
            phone.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row("_data", picture.getPath(), "bucket_display_name", "DCIM"));
        }
    }

    //A paid user backs up a filled phone; the main page is left on the backup page
    MainPageActivity backup() throws Exception
    {
        MainPageActivity main = paidUserPicksAll(R.id.btnbkuppage);
        fillPhone(main.getContentResolver());
        main.findViewById(R.id.btnstartaction).performClick();
        runService(main, BackupService.class);
        waitForEnd(main, "backup");
        return main;
    }

    File stored(String name)
    {
        // This is the server folder of account "1", the only account.
        return new File(server.folder("1"), name);
    }

    static int shown(ImageButton button)
    {
        // Returns the drawable's resource id so tests can compare it with R.drawable values.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    static File external(String path)
    {
        return new File(Environment.getExternalStorageDirectory(), path);
    }
}

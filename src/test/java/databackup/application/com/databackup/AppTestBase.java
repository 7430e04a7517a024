package databackup.application.com.databackup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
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
    static final String EMAIL = "ann@example.com", PASSWORD = "secret1";
    BackupServer server;
    PhoneProvider phone;

    @Before
    public void startHost() throws Exception
    {
        server = new BackupServer(0, Files.createTempDirectory("server").toFile(), EMAIL + ":" + PASSWORD);
        Config.ADDR = server.address();
        Config.option = Option.sel_option.STARTBACKUP;
        phone = PhoneProvider.register();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
    }

    @After
    public void stopHost()
    {
        server.stop();
    }

    //Idles the main thread until the condition holds, for at most 20 s
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for(int i = 0; i < 1000; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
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

    //Opens the activity that the given one started, as the system would
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException
    {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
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
        if(!StoredVariable.getBoolean("PAID"))
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return main;
    }

    //Subscribes from the open dialog; the test, not the phone, delivers the SMS sent result
    static void pay(MainPageActivity main) throws InterruptedException
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnok).performClick();
        Intent change = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(change, Activity.RESULT_OK, null);
        Intent sent = shadowOf(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
        main.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        waitFor(() -> StoredVariable.getBoolean("SUBSN"));
    }

    //Runs the service that the main page started, as the system would, to its end
    static void runService(MainPageActivity main, Class<? extends android.app.Service> type, String running) throws InterruptedException
    {
        Intent intent = shadowOf(main).getNextStartedService();
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        waitFor(() -> !StoredVariable.getBoolean(running) && main.findViewById(R.id.btnstartaction).isEnabled());
    }

    static int shown(ImageButton button)
    {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    static File external(String path)
    {
        return new File(Environment.getExternalStorageDirectory(), path);
    }
}

/*
 * Builds a backup server with one account and points Config.ADDR at it. It registers the phone
 * providers and a storage size, then asks the package manager for the launch intent and builds
 * that activity. The window's view tree is then walked depth first to print each visible TextView
 * (EditText and Button included, as subclasses), and the server is stopped.
 */
package databackup.application.com.databackup;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.file.Files;

import phone.PhoneProvider;
import server.BackupServer;

/**
 * Starts the app as the phone would, with the stand-ins in stubs/: the backup server on a free
 * loopback port with one account, the phone's content providers and its storage size. It opens
 * the activity that the manifest names MAIN/LAUNCHER and prints what its screen shows.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        BackupServer server = new BackupServer(0, Files.createTempDirectory("server").toFile(), "demo@example.com:demo123");
        // This must be set before the activity is built, because every app request prefixes its
        // path with Config.ADDR.
        Config.ADDR = server.address();
        PhoneProvider.register();
        // The arguments are total, free and available blocks, so all 100000 blocks are free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher names a class that is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its layout
        // exists before printing.
        Activity screen = Robolectric.buildActivity(type, launcher).setup().get();
        System.out.println("Backup server " + server.address() + ", account demo@example.com / demo123");
        System.out.println("Screen of " + launcher.getComponent().getShortClassName() + ":");
        print(screen.getWindow().getDecorView());
        server.stop();
    }

    static void print(View view)
    {
        // Only the view's own visibility is checked, so a visible TextView inside a hidden layout
        // is still printed.
        if(view instanceof TextView && view.getVisibility() == View.VISIBLE)
        {
            TextView text = (TextView)view;
            // Views with no text and no hint are skipped. An empty field with hint "Email" prints
            // as "EditText: [Email]".
            if(text.getText().length() > 0 || text.getHint() != null)
                System.out.println("  " + view.getClass().getSimpleName() + ": "
                        + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if(view instanceof ViewGroup)
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                print(((ViewGroup)view).getChildAt(i));
    }
}

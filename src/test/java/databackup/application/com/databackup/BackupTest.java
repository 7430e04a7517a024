/*
 * Runs backups through the UI. A paid user picks all four categories on the backup page, the phone
 * is filled, the start button is clicked and the started BackupService is run. The first test
 * checks the done drawables, the status text, the notification and the exact files stored on the
 * server. It then shows that a second backup sends no picture already uploaded. The second test
 * holds the server's monitor so the cancel click arrives while the first category is still
 * pending.
 */
package databackup.application.com.databackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class BackupTest extends AppTestBase
{
    static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void backsUpEveryCategoryAndSkipsUploadedPictures() throws Exception
    {
        MainPageActivity main = paidUserPicksAll(R.id.btnbkuppage);
        fillPhone(main.getContentResolver());
        main.findViewById(R.id.btnstartaction).performClick();
        runService(main, BackupService.class);
        // Pictures are the last category, so the test waits for their message before checking all
        // four drawables.
        waitFor(() -> text(main, R.id.txtnotif).equals("Pictures backed up Successfully!"));
        assertEquals(R.drawable.contact_done, shown(main.findViewById(R.id.btncontact)));
        assertEquals(R.drawable.call_log_done, shown(main.findViewById(R.id.btncalllog)));
        assertEquals(R.drawable.sms_done, shown(main.findViewById(R.id.btnsms)));
        assertEquals(R.drawable.pic_done, shown(main.findViewById(R.id.btnpic)));
        // The app keeps its notification builder in a static field, so this reads the last text
        // that was set.
        assertEquals("Pictures backed up Successfully!", NotificationViewer.notificationbuilder.build().extras.getString(Notification.EXTRA_TEXT));
        waitForEnd(main, "backup");
        assertEquals(R.drawable.start_bkup_btn, shadowOf(main.findViewById(R.id.btnstartaction).getBackground()).getCreatedFromResId());
        assertEquals(Option.sel_option.STARTBACKUP, Config.option);

        // Rows come out in fillPhone's insert order because the providers return rows unsorted.
        assertEquals("[{\"name\":\"Friend 1\",\"number\":\"+44700000001\"},{\"name\":\"Friend 2\",\"number\":\"+44700000002\"}]",
                read(stored("contact.json")));
        // Every field is a string, for example type "1", because fillPhone inserted strings.
        assertEquals("[{\"number\":\"+44700000001\",\"type\":\"1\",\"date\":\"1700000000001\",\"duration\":\"61\"},"
                + "{\"number\":\"+44700000002\",\"type\":\"2\",\"date\":\"1700000000002\",\"duration\":\"62\"}]", read(stored("call_logs.json")));
        JSONObject sms = new JSONObject(read(stored("sms.json")));
        assertEquals("sent text 2", sms.getJSONArray("sent").getJSONObject(1).getString("body"));
        // The whole object is compared as text, so the field order must be the order in which the
        // app writes them.
        assertEquals("{\"address\":\"+44700000001\",\"date\":\"1700000001001\",\"subject\":\"\",\"body\":\"inbox text 1\",\"read\":\"1\"}",
                sms.getJSONArray("inbox").getJSONObject(0).toString());
        assertEquals(2, sms.getJSONArray("inbox").length());
        for(String name : new String[]{"photo1.jpg", "photo2.jpg"})
            assertArrayEquals(Files.readAllBytes(external("DCIM/" + name).toPath()), Files.readAllBytes(stored("pics/" + name).toPath()));

        //A second backup uploads no picture again
        for(File picture : stored("pics").listFiles())
            picture.delete();
        main.findViewById(R.id.btnstartaction).performClick();
        runService(main, BackupService.class);
        waitForEnd(main, "backup");
        assertEquals(0, stored("pics").list().length);
    }

    @Test
    public void cancelStopsBeforeTheNextCategory() throws Exception
    {
        MainPageActivity main = paidUserPicksAll(R.id.btnbkuppage);
        fillPhone(main.getContentResolver());
        //The server answers no upload until the cancel is clicked
        synchronized(server)
        {
            main.findViewById(R.id.btnstartaction).performClick();
            runService(main, BackupService.class);
            waitFor(() -> text(main, R.id.txtnotif).equals("Backing up Contacts..."));
            // A second click on the running start button is the cancel.
            main.findViewById(R.id.btnstartaction).performClick();
            assertEquals("Cancelling Backup please wait...", text(main, R.id.txtnotif));
        }
        waitForEnd(main, "backup");
        assertEquals("Backup Cancelled!", text(main, R.id.txtnotif));
        // Neither later category reached the server, so the cancel took effect before them.
        assertFalse(stored("call_logs.json").exists());
        assertFalse(stored("sms.json").exists());
        // Cancelling must enable the restore page button again.
        assertTrue(main.findViewById(R.id.btnrestorepage).isEnabled());
        assertEquals(R.drawable.start_bkup_btn, shadowOf(main.findViewById(R.id.btnstartaction).getBackground()).getCreatedFromResId());
    }
}

/*
 * Each test backs up a filled phone, registers empty providers and clears the local bkup files,
 * then restores through the UI and RestoreService. The first test checks that every category comes
 * back. It checks that backing up the restored phone gives files identical to the server's, and
 * that a second restore adds no rows and fetches no picture. The other two show that a missing
 * server file fails only its own category, and that full storage stops the whole restore.
 */
package databackup.application.com.databackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import phone.PhoneProvider;

//The phone is set to German, which writes decimals with a comma
@org.robolectric.annotation.Config(qualifiers = "de-rDE")
public class RestoreTest extends AppTestBase
{
    //Backs up a filled phone, then restores all four categories onto an empty one
    MainPageActivity backupThenPickRestore() throws Exception
    {
        MainPageActivity main = backup();
        // Registering again replaces the providers under the same authorities, so the phone is
        // empty while the server keeps the backup.
        phone = PhoneProvider.register();
        // Only entries directly under bkup are deleted; File.delete removes a folder only when it
        // is empty.
        for(File file : external("bkup").listFiles())
            file.delete();
        return pickAll(main, R.id.btnrestorepage);
    }

    static void restore(MainPageActivity main) throws InterruptedException
    {
        main.findViewById(R.id.btnstartaction).performClick();
        runService(main, RestoreService.class);
        waitForEnd(main, "restore");
    }

    int count(MainPageActivity main, Uri uri)
    {
        // The query has no selection, so the count covers every row under the URI.
        return main.getContentResolver().query(uri, null, null, null, null).getCount();
    }

    @Test
    public void restoresEverythingOnceOntoAnEmptyPhone() throws Exception
    {
        MainPageActivity main = backupThenPickRestore();
        main.findViewById(R.id.btnstartaction).performClick();
        runService(main, RestoreService.class);
        // Pictures are restored last, so the test waits for them before checking the other three.
        waitFor(() -> shown(main.findViewById(R.id.btnpic)) == R.drawable.pic_done);
        assertEquals(R.drawable.contact_done, shown(main.findViewById(R.id.btncontact)));
        assertEquals(R.drawable.call_log_done, shown(main.findViewById(R.id.btncalllog)));
        assertEquals(R.drawable.sms_done, shown(main.findViewById(R.id.btnsms)));
        waitForEnd(main, "restore");
        assertEquals(Option.sel_option.STARTRESTORE, Config.option);

        //The restored phone backs up to the very files the server holds
        String[] names = {FileManager.CONTACT_BKUP_FILE, FileManager.CALL_LOGS_BKUP_FILE, FileManager.SMS_BKUP_FILE};
        // The three category backups run directly on the test thread. The comparison below then
        // reads what they wrote through FileManager.
        BackupService.stopthread = false;
        new Contacts(main).backupContacts();
        new CallLogs(main).backupCallLogs();
        new SMS(main).backupSMS();
        for(String name : names)
            assertEquals(BackupTest.read(stored(name)), FileManager.readFile(name));
        for(String name : new String[]{"photo1.jpg", "photo2.jpg"})
            assertArrayEquals(Files.readAllBytes(stored("pics/" + name).toPath()), Files.readAllBytes(external("bkup/pictures/" + name).toPath()));

        //Restoring again adds no duplicates and downloads no picture again
        Files.write(stored("pics/photo1.jpg").toPath(), new byte[7]);
        restore(main);
        // Each URI still holds 2 rows, so the second restore added no duplicates.
        assertEquals(2, count(main, Phone.CONTENT_URI));
        assertEquals(2, count(main, CallLog.Calls.CONTENT_URI));
        assertEquals(2, count(main, Uri.parse("content://sms/inbox")));
        assertEquals(2, count(main, Uri.parse("content://sms/sent")));
        assertEquals(42, Files.readAllBytes(external("bkup/pictures/photo1.jpg").toPath())[4]);
    }

    @Test
    public void missingFileFailsOnlyItsCategory() throws Exception
    {
        MainPageActivity main = backupThenPickRestore();
        // Removing the call log file from the server should fail only that category.
        stored(FileManager.CALL_LOGS_BKUP_FILE).delete();
        main.findViewById(R.id.btnstartaction).performClick();
        runService(main, RestoreService.class);
        waitFor(() -> shown(main.findViewById(R.id.btncalllog)) == R.drawable.call_log_fail);
        waitForEnd(main, "restore");
        // No call log is restored, while contacts, SMS and both pictures still are.
        assertEquals(0, count(main, CallLog.Calls.CONTENT_URI));
        assertEquals(2, count(main, Phone.CONTENT_URI));
        assertEquals(2, count(main, Uri.parse("content://sms/sent")));
        assertEquals(2, external("bkup/pictures").list().length);
    }

    @Test
    public void fullStorageEndsTheRestore() throws Exception
    {
        MainPageActivity main = backupThenPickRestore();
        // The arguments are total, free and available blocks: 10000 in all, with 0 free and 0
        // available.
        ShadowStatFs.registerStats(external(""), 10000, 0, 0);
        restore(main);
        assertEquals("SD card full! Free some space...", text(main, R.id.txtnotif));
        // No contact and no inbox message is written, so the restore stopped before inserting
        // anything.
        assertEquals(0, count(main, Phone.CONTENT_URI));
        assertEquals(0, count(main, Uri.parse("content://sms/inbox")));
    }
}

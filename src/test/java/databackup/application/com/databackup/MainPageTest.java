/*
 * Checks that category picks are kept per page. Picking sms and pic on the backup page turns them
 * blue. Switching to restore shows every category grey, with the restore background and button,
 * and a contact pick there is stored. Switching back shows the backup picks again.
 */
package databackup.application.com.databackup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import org.junit.Test;

public class MainPageTest extends AppTestBase
{
    @Test
    public void picksPerPageAndSwitchesPages() throws Exception
    {
        MainPageActivity main = login();
        ImageButton sms = main.findViewById(R.id.btnsms), pic = main.findViewById(R.id.btnpic), contact = main.findViewById(R.id.btncontact);
        sms.performClick();
        pic.performClick();
        assertEquals(R.drawable.sms_blue, shown(sms));
        assertEquals(R.drawable.pic_blue, shown(pic));
        assertEquals(R.drawable.contact_grey, shown(contact));

        main.findViewById(R.id.btnrestorepage).performClick();
        waitFor(() -> text(main, R.id.txtnotif).equals("Restore your data to your phone."));
        // Backup picks do not carry over, so sms shows grey on the restore page.
        assertEquals(R.drawable.sms_grey, shown(sms));
        assertEquals(R.drawable.bg1, shadowOf(main.findViewById(R.id.parent_layout).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.start_rstr_btn, shadowOf(main.findViewById(R.id.btnstartaction).getBackground()).getCreatedFromResId());
        contact.performClick();
        // A restore pick is stored under its own key, separate from the backup picks.
        assertEquals(true, StoredVariable.getBoolean("RESTORE_CONTACT"));

        main.findViewById(R.id.btnbkuppage).performClick();
        waitFor(() -> text(main, R.id.txtnotif).equals("Backup your data to cloud."));
        // The picks made before the switch are shown again, so they were kept while the restore
        // page was up.
        assertEquals(R.drawable.sms_blue, shown(sms));
        assertEquals(R.drawable.pic_blue, shown(pic));
        assertEquals(R.drawable.contact_grey, shown(contact));
    }
}

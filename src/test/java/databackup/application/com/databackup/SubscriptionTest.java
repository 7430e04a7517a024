package databackup.application.com.databackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SubscriptionTest extends AppTestBase
{
    @Test
    public void unpaidUserPaysBySms() throws Exception
    {
        MainPageActivity main = login();
        //Unpaid, the action button asks to subscribe and starts nothing
        ShadowDialog.getLatestDialog().findViewById(R.id.btncancel).performClick();
        main.findViewById(R.id.btnstartaction).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(main).getNextStartedService());

        pay(main);
        assertEquals(Config.PHONE_NUMBER, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(Config.MESSAGE, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertTrue(StoredVariable.getBoolean("PAID"));
        assertTrue(server.accounts.get("1").subscribed);
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(thanks).getMessage().toString().startsWith("Thank you for subscribing."));
    }

    @Test
    public void subscriptionExpiresAfter30Days() throws Exception
    {
        pay(login());
        StoredVariable.putValue("LASTSUBSNDATE", String.valueOf(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
        ShadowDialog.reset();
        MainPageActivity next = next(launch(), MainPageActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !server.accounts.get("1").subscribed);
        waitFor(() -> !StoredVariable.getBoolean("SUBSN"));
        assertFalse(StoredVariable.getBoolean("PAID"));
        assertTrue(next.findViewById(R.id.btnstartaction) != null);
    }
}

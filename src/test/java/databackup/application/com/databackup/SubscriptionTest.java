/*
 * Covers payment and expiry. An unpaid user closes the dialog, and the start button brings it back
 * without starting a service. pay then sends the SMS, and the test checks its number and text, the
 * PAID flag, the server's account and the thanks message. The second test back-dates the last
 * payment, relaunches, and waits for the server report and for SUBSN and PAID to be cleared.
 */
package databackup.application.com.databackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import org.junit.Test;

public class SubscriptionTest extends AppTestBase
{
    @Test
    public void unpaidUserPaysBySms() throws Exception
    {
        MainPageActivity main = login();
        //Unpaid, the action button asks to subscribe and starts nothing
        subscriptionDialog().findViewById(R.id.btncancel).performClick();
        assertEquals(null, subscriptionDialog());
        main.findViewById(R.id.btnstartaction).performClick();
        assertTrue(subscriptionDialog() != null);
        // A null here means the click started no service.
        assertEquals(null, shadowOf(main).getNextStartedService());

        pay(main);
        assertEquals(Config.PHONE_NUMBER, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(Config.MESSAGE, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertTrue(StoredVariable.getBoolean("PAID"));
        // The server keys accounts by id, and "1" is the only account.
        assertTrue(server.accounts.get("1").subscribed);
        assertTrue(showsMessage("Thank you for subscribing."));
    }

    @Test
    public void subscriptionExpiresAfter30Days() throws Exception
    {
        pay(login());
        // The L makes the product a long: 31 × 24 × 3600 × 1000 = 2,678,400,000, which would
        // overflow an int. The value is stored as text.
        StoredVariable.putValue("LASTSUBSNDATE", String.valueOf(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
        next(launch(), MainPageActivity.class);
        waitFor(() -> subscriptionDialog() != null && !server.accounts.get("1").subscribed);
        // SUBSN is cleared by the unsubscribe thread only after the server agrees, so it gets its
        // own wait.
        waitFor(() -> !StoredVariable.getBoolean("SUBSN"));
        assertFalse(StoredVariable.getBoolean("PAID"));
    }
}

/*
 * Tries three logins on the Login screen. A missing password is refused without any request, and a
 * wrong one is refused by the server while the screen stays open. The right one stores uid "1" in
 * StoredVariable and in the local database, after which a new launch goes straight to the main
 * page.
 */
package databackup.application.com.databackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LoginTest extends AppTestBase
{
    @Test
    public void refusesEmptyAndWrongThenOpensMainPage() throws Exception
    {
        Login login = launch();
        type(login, R.id.email, EMAIL);
        login.findViewById(R.id.login).performClick();
        assertEquals("Please enter email and password", text(login, R.id.loginErrorMsg));
        // A request count of 0 proves the empty check comes before any request.
        assertEquals(0, server.requests);

        type(login, R.id.pword, "wrong");
        login.findViewById(R.id.login).performClick();
        waitFor(() -> text(login, R.id.loginErrorMsg).equals("Incorrect email or password!"));
        assertFalse(login.isFinishing());

        MainPageActivity main = login();
        // "1" is the id the server gives its only account.
        assertEquals("1", StoredVariable.getString("uid"));
        assertEquals("1", new databackup.application.com.databackup.library.DatabaseHandler(main).getUserDetails().get("uid"));
        //Logged in, the launcher goes straight to the main page
        next(launch(), MainPageActivity.class);
    }
}

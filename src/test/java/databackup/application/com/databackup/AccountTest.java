/*
 * Tests the account screens reached from the main page's settings button after AppTestBase.login.
 * The password form is driven through change, and each outcome is read from pass_error. A success
 * is then confirmed by a fresh server login with UserFunctions. Logging out is checked through the
 * stored flag, the local user table and a new main page that sends the user back to Login.
 */
package databackup.application.com.databackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import databackup.application.com.databackup.library.DatabaseHandler;
import databackup.application.com.databackup.library.UserFunctions;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends AppTestBase
{
    void change(NewPassword screen, String old, String password, String confirm)
    {
        type(screen, R.id.txtoldpassword, old);
        type(screen, R.id.txtnewpassword, password);
        type(screen, R.id.txtconfirmpassword, confirm);
        screen.findViewById(R.id.btncngepass).performClick();
    }

    MyAccount openSettings(MainPageActivity main) throws InterruptedException
    {
        main.findViewById(R.id.btnsettings).performClick();
        return next(main, MyAccount.class);
    }

    @Test
    public void changesPassword() throws Exception
    {
        MyAccount account = openSettings(login());
        account.findViewById(R.id.btnchangepass).performClick();
        NewPassword screen = next(account, NewPassword.class);

        // The first three cases are asserted right after the click, so their messages must be set
        // without waiting for the server. The last two need the server's answer, so they use
        // waitFor.
        change(screen, "", "newpass", "newpass");
        assertEquals("Please enter old password", text(screen, R.id.pass_error));
        change(screen, PASSWORD, "newpass", "other");
        assertEquals("The passwords do not match.", text(screen, R.id.pass_error));
        change(screen, PASSWORD, "abcd", "abcd");
        assertEquals("password should be minimum 5 characters", text(screen, R.id.pass_error));
        // The server's only account has PASSWORD, so "wrongold" is refused by the server, not by
        // the form.
        change(screen, "wrongold", "newpass", "newpass");
        waitFor(() -> text(screen, R.id.pass_error).equals("The old password is invalid."));
        change(screen, PASSWORD, "newpass", "newpass");
        waitFor(() -> text(screen, R.id.pass_error).equals("Password Changed Successfully!"));
        // A login that succeeds with "newpass" proves the server stored the change, not just that
        // the screen reported it.
        assertEquals(1, new UserFunctions().loginUser(EMAIL, "newpass").getInt("success"));
    }

    @Test
    public void logsOut() throws Exception
    {
        MainPageActivity main = login();
        openSettings(main).findViewById(R.id.btnlogout).performClick();
        assertFalse(StoredVariable.getBoolean("loggedin"));
        // Logging out must also empty the user details that DatabaseHandler keeps.
        assertEquals(0, new DatabaseHandler(main).getUserDetails().size());
        //Back on the main page, its own check sends the user to the login screen
        MainPageActivity back = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        assertTrue(back.isFinishing());
        next(back, Login.class);
    }
}

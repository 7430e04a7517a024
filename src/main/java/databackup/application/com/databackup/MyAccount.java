/*
 * Settings page: one button opens NewPassword, the other logs out. Logout clears the stored user
 * and the loggedin flag, then closes this page.
 */
package databackup.application.com.databackup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import databackup.application.com.databackup.library.DatabaseHandler;

//Settings: change the password or log out
public class MyAccount extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

        findViewById(R.id.btnchangepass).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // NewPassword opens on top of this page, which stays in the back stack.
                startActivity(new Intent(MyAccount.this, NewPassword.class));
            }
        });

        //Back on the main page, its login check sends the user to Login
        findViewById(R.id.btnlogout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The table is emptied before the flag is cleared, so no stored user remains once
                // the main page sees the user is logged out.
                new DatabaseHandler(getApplicationContext()).resetTables();
                StoredVariable.putValue("loggedin", false);
                finish();
            }
        });
    }
}

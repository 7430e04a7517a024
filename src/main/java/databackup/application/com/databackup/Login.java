/*
 * Shown first: a stored "loggedin" flag sends the user straight to the main page, otherwise the
 * login form appears. ProcessLogin sends the credentials off the main thread. On success it stores
 * the user in DatabaseHandler and in StoredVariable, then opens the main page and closes itself.
 */
package databackup.application.com.databackup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import databackup.application.com.databackup.library.DatabaseHandler;
import databackup.application.com.databackup.library.UserFunctions;

import org.json.JSONObject;

//The launcher: a logged-in user goes straight to the main page, others log in first
public class Login extends AppCompatActivity
{
    EditText inputEmail, inputPassword;
    TextView loginErrorMsg;
    Button btnLogin;

    /**
     * Keys read from the server's JSON reply.
     */
    private static String KEY_SUCCESS = "success";
    private static String KEY_UID = "uid";
    private static String KEY_EMAIL = "email";
    private static String KEY_CREATED_AT = "created_at";
    private static String KEY_ERROR_MSG = "error_msg";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        StoredVariable.initialize(this);
        if(StoredVariable.getBoolean("loggedin"))
        {
            openMainPage();
            // Returns so the layout is not set up for an activity that is already finishing.
            return;
        }
        setContentView(R.layout.activity_login);

        inputEmail = findViewById(R.id.email);
        inputPassword = findViewById(R.id.pword);
        loginErrorMsg = findViewById(R.id.loginErrorMsg);
        btnLogin = findViewById(R.id.login);

        btnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only empty fields are refused; a field of spaces passes.
                if(inputEmail.getText().toString().equals("") || inputPassword.getText().toString().equals(""))
                {
                    loginErrorMsg.setText("Please enter email and password");
                }
                else
                {
                    // Each click starts a new task.
                    new ProcessLogin().execute();
                }
            }
        });
    }

    private void openMainPage()
    {
        startActivity(new Intent(this, MainPageActivity.class));
        finish();
    }

    //Async Task that sends the login request to the server
    private class ProcessLogin extends AsyncTask<String, String, JSONObject>
    {
        private ProgressDialog pDialog;
        String email, password;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The fields are read here on the main thread, since doInBackground runs off it and
            // must not touch the views.
            email = inputEmail.getText().toString();
            password = inputPassword.getText().toString();

            pDialog = new ProgressDialog(Login.this);
            pDialog.setTitle("Contacting Servers");
            pDialog.setMessage("Logging in...");
            pDialog.setIndeterminate(false);
            // Cancelling the dialog only closes it; the task keeps running and onPostExecute still
            // runs.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args)
        {
            return new UserFunctions().loginUser(email, password);
        }

        @Override
        protected void onPostExecute(JSONObject json)
        {
            pDialog.dismiss();
            // A null reply means the server could not be reached.
            if(json == null)
            {
                loginErrorMsg.setText("Unable to reach the server");
            }
            else if(json.optInt(KEY_SUCCESS) == 1)
            {
                DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                // The table is emptied first, so it only ever holds the user who logged in last.
                db.resetTables();
                db.addUser(json.optString(KEY_UID), json.optString(KEY_EMAIL), json.optString(KEY_CREATED_AT));
                // uid is saved for later reads, and loggedin makes the next launch skip this page.
                StoredVariable.putValue("uid", json.optString(KEY_UID));
                StoredVariable.putValue("loggedin", true);
                openMainPage();
            }
            else
            {
                // Falls back to a fixed message when the reply has no error_msg.
                loginErrorMsg.setText(json.optString(KEY_ERROR_MSG, "Incorrect email or password"));
            }
        }
    }
}

/*
 * Lets the signed-in user change their password. The button handler checks the three text fields
 * locally, then starts an AsyncTask that sends the old password, the new password and the stored
 * user id to the server and shows the outcome in the error label. The uid is loaded once from the
 * local user database in onCreate and reaches the task through an activity field. The task copies
 * the field values on the UI thread before the network call runs in the background, and every
 * result branch dismisses the progress dialog it opened.
 */
package databackup.application.com.databackup;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import databackup.application.com.databackup.library.DatabaseHandler;
import databackup.application.com.databackup.library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class NewPassword extends AppCompatActivity
{
    EditText txtoldpass, txtnewpass, txtconfirmpass;
    TextView txterr;
    Button save;
    /**
     * Set from the local user record in onCreate, then read by the background task when it builds
     * the request.
     */
    private String uid = "";

    private static String KEY_SUCCESS = "success";
    private static String KEY_UID = "uid";
    private static String KEY_CREATED_AT = "created_at";
    private static String KEY_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);

        txtoldpass = findViewById(R.id.txtoldpassword);
        txtnewpass = findViewById(R.id.txtnewpassword);
        txtconfirmpass = findViewById(R.id.txtconfirmpassword);
        txterr = findViewById(R.id.pass_error);

        save = findViewById(R.id.btncngepass);

        DatabaseHandler db = new DatabaseHandler(this);
        HashMap<String, String> user = db.getUserDetails();

        // HashMap.get returns null when the record has no "uid" entry, and that null is what the
        // request would carry.
        uid = user.get("uid");

        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks run in this order and stop at the first failure, so only one message
                // shows: empty old, empty new, empty confirm, mismatch, then length.
                if(txtoldpass.getText().toString().equals(""))
                {
                    txterr.setText("Please enter old password");
                }
                else if(txtnewpass.getText().toString().equals(""))
                {
                    txterr.setText("Please enter new password");
                }
                else if(txtconfirmpass.getText().toString().equals(""))
                {
                    txterr.setText("Please enter confirm password");
                }
                else if(!txtconfirmpass.getText().toString().equals(txtnewpass.getText().toString()))
                {
                    txterr.setText("The passwords do not match.");
                }
                else
                {
                    Log.d("TEXT", "HERE");

                    // The new password must be longer than 4, so at least 5 characters: "abcd" (4)
                    // is rejected and "abcde" (5) is sent. Only the new field is measured because
                    // by this point the confirm field equals it.
                    if(txtnewpass.getText().toString().length() > 4)
                    {
                        NetAsync(v);
                    }
                    else
                    {
                        txterr.setText("password should be minimum 5 characters");
                    }
                }
            }
        });
    }

    public void NetAsync(View view)
    {
        // Each click builds a fresh task instance, since one AsyncTask object can be executed only
        // once.
        new ProcessPassChange().execute();
    }

    //Async Task that sends the password change request to the server
    private class ProcessPassChange extends AsyncTask<String, String, JSONObject>
    {
        /**
         * Created in onPreExecute and dismissed on every branch of onPostExecute, including the
         * JSONException path.
         */
        private ProgressDialog pDialog;
        String oldpassword, newpassword;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Copied here on the UI thread so doInBackground never reads the views from its worker
            // thread.
            oldpassword = txtoldpass.getText().toString();
            newpassword = txtnewpass.getText().toString();

            pDialog = new ProgressDialog(NewPassword.this);
            pDialog.setTitle("Contacting Servers");
            pDialog.setMessage("Processing...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args)
        {
            UserFunctions userFunction = new UserFunctions();
            // Runs off the main thread; a null result is handled below the same way as a failed
            // connection.
            JSONObject json = userFunction.changePassword(oldpassword, newpassword, uid);
            return json;
        }
        @Override
        protected void onPostExecute(JSONObject json) {
        /**
         * Checks for success message.
         **/

            try
            {
                if(json != null)
                {
                    if (json.getString(KEY_SUCCESS) != null)
                    {
                        txterr.setText("");
                        // Both keys are read before branching, so a response missing either one
                        // throws JSONException and ends in the catch block's generic message.
                        String res = json.getString(KEY_SUCCESS);
                        String err = json.getString(KEY_ERROR);
                        // Success "1" wins; only otherwise is the error code checked, with 3
                        // meaning a wrong old password and any other value giving the generic
                        // message. Example: success "0" with error "3" shows the invalid old
                        // password text.
                        if (Integer.parseInt(res) == 1)
                        {
                            pDialog.setTitle("Getting Data");
                            pDialog.setMessage("Loading Info");
                            // The label turns black here and no other path resets it, so any later
                            // message in this activity also shows in black.
                            txterr.setTextColor(Color.BLACK);

                            pDialog.dismiss();
                            txterr.setText("Password Changed Successfully!");
                        }
                        //Check if the old password was correct
                        else if(Integer.parseInt(err) == 3)
                        {
                            pDialog.dismiss();
                            txterr.setText("The old password is invalid.");
                        }
                        //If some error occured, notify user
                        else
                        {
                            pDialog.dismiss();
                            txterr.setText("Error occurred in editing" );
                        }
                    }
                    //Notify user of the failure
                    else
                    {
                        pDialog.dismiss();
                        txterr.setText("Error occured in editing");
                    }
                }
                //Notify user if connection not working
                else
                {
                    pDialog.dismiss();
                    txterr.setText("Error occured in editing");
                }
            }
            //Notify user if the response could not be read
            catch (JSONException e)
            {
                e.printStackTrace();
                pDialog.dismiss();
                txterr.setText("Error occured in editing");
            }

        }

    }
}

/*
 * Sends account requests to the backup server at Config.ADDR and turns each answer into a
 * JSONObject. Every query value is URL-encoded before the text goes to
 * ConnectToCloud.connectAndProcess. Login, password change and the subscription check run on the
 * caller's thread and return the parsed answer, or null. Subscribe and unsubscribe are queued on
 * one shared executor, and they store SUBSN only when the server answers success 1.
 */
package databackup.application.com.databackup.library;

import android.util.Log;

import databackup.application.com.databackup.Config;
import databackup.application.com.databackup.ConnectToCloud;
import databackup.application.com.databackup.StoredVariable;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

//The account requests to the backup server; each answer is a JSON object with success and error
public class UserFunctions
{
    //One thread for the subscription reports, so that they reach the server in the order made
    private static final Executor SUBSCRIPTION_THREAD = Executors.newSingleThreadExecutor();

    /**
     * Callers must handle null, which comes back in two cases: connectAndProcess gave no text, or
     * the text is not a JSON object.
     */
    private JSONObject request(String path)
    {
        String response = ConnectToCloud.connectAndProcess(Config.ADDR + path);
        try
        {
            return response == null ? null : new JSONObject(response);
        }
        catch(Exception e)
        {
            // The bad text is logged under the tag BKUP, and the caller then gets the same null as
            // for no answer.
            Log.d("BKUP", "BAD RESPONSE " + response);
            return null;
        }
    }

    private static String encode(String value)
    {
        try
        {
            // This keeps & and = inside a value from splitting the query. For example, "a&b"
            // becomes "a%26b" and a space becomes "+". If encoding fails, the raw value is sent.
            return URLEncoder.encode(value, "UTF-8");
        }
        catch(Exception e)
        {
            return value;
        }
    }

    //On success the answer holds uid, email and created_at; else error_msg
    public JSONObject loginUser(String email, String password)
    {
        return request("/login.php?email=" + encode(email) + "&password=" + encode(password));
    }

    //success 1 when changed; error 3 when the old password is wrong
    public JSONObject changePassword(String oldpassword, String newpassword, String uid)
    {
        return request("/chgpass.php?uid=" + encode(uid) + "&oldpassword=" + encode(oldpassword)
                + "&newpassword=" + encode(newpassword));
    }

    //Reports the payment of Config.USER_ID on a thread of its own; SUBSN is set when the server agrees
    public void subscribeUser()
    {
        setSubscription("/subscribe.php", true);
    }

    //Reports the expiry of the subscription of Config.USER_ID on a thread of its own
    public void unSubscribeUser()
    {
        setSubscription("/unsubscribe.php", false);
    }

    private void setSubscription(final String path, final boolean subscribed)
    {
        SUBSCRIPTION_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                // Config.USER_ID is read when the task runs, not when it is queued.
                JSONObject json = request(path + "?id=" + encode(Config.USER_ID));
                // An answer that is missing, failing or has no success field (optInt gives 0)
                // leaves SUBSN as it was.
                if(json != null && json.optInt("success") == 1)
                    StoredVariable.putValue("SUBSN", subscribed);
            }
        });
    }

    //Whether the server holds Config.USER_ID as subscribed
    public boolean isubsd()
    {
        JSONObject json = request("/issubsd.php?id=" + encode(Config.USER_ID));
        // Because optInt gives 0 for a missing key, no answer or no subscribed field counts as not
        // subscribed.
        return json != null && json.optInt("subscribed") == 1;
    }
}

/*
 * Thin HttpURLConnection wrappers: connectAndProcess returns a GET body as UTF-8 text, uploadFile
 * streams a file as a POST body. Any exception becomes null or false after a log line, so callers
 * only check the result.
 */
package databackup.application.com.databackup;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//The app's requests to the backup server
public class ConnectToCloud
{
    //Body of a GET, or null when the request fails
    public static String connectAndProcess(String url)
    {
        try
        {
            HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
            // Any code other than 200 gives null before the body is read.
            if(con.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(con.getInputStream(), body);
            return body.toString("UTF-8");
        }
        catch(Exception e)
        {
            Log.d("BKUP", "REQUEST FAILED " + url);
            return null;
        }
    }

    //Sends a file as the body of a POST; true when the server stored it
    public static boolean uploadFile(String url, File file)
    {
        try
        {
            HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
            // setDoOutput(true) makes HttpURLConnection send the request as a POST.
            con.setDoOutput(true);
            // Sends the body without buffering it whole; exactly file.length() bytes must then be
            // written.
            con.setFixedLengthStreamingMode(file.length());
            OutputStream out = con.getOutputStream();
            copy(new FileInputStream(file), out);
            out.close();
            // The response code is read only after the body is closed; only 200 counts as stored.
            return con.getResponseCode() == HttpURLConnection.HTTP_OK;
        }
        catch(Exception e)
        {
            Log.d("BKUP", "UPLOAD FAILED " + url);
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException
    {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at end of stream, which ends the loop.
        while((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        // Only the input is closed here; the caller closes the output.
        in.close();
    }
}

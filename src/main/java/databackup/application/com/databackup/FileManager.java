/*
 * Builds the local paths of the backup files and reads or writes them whole as UTF-8 text.
 * remoteFileLength asks the server for a file's size with a HEAD request.
 */
package databackup.application.com.databackup;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//Backup files live in bkup/ on external storage, under the names the server keeps them
public class FileManager
{
    /**
     * These names are used both for the local files and as the names sent to the server.
     */
    public static final String CONTACT_BKUP_FILE = "contact.json";
    public static final String CALL_LOGS_BKUP_FILE = "call_logs.json";
    public static final String SMS_BKUP_FILE = "sms.json";

    public static File getFile(String name)
    {
        // getFile("sms.json") gives <external storage>/bkup/sms.json.
        return new File(Environment.getExternalStorageDirectory(), "bkup/" + name);
    }

    //Writes contents to bkup/name, replacing it; false when it can't be written
    public static boolean createFile(String contents, String name)
    {
        File file = getFile(name);
        // Creates bkup/ when it is missing; the result is ignored, so a failure shows up when the
        // file is opened.
        file.getParentFile().mkdirs();
        try
        {
            // FileOutputStream truncates an existing file, so a new backup replaces the old one.
            FileOutputStream out = new FileOutputStream(file);
            out.write(contents.getBytes("UTF-8"));
            out.close();
            return true;
        }
        catch(Exception e)
        {
            Log.d("BKUP", "UNABLE TO WRITE " + name);
            return false;
        }
    }

    //Contents of bkup/name, or null when it can't be read
    public static String readFile(String name)
    {
        File file = getFile(name);
        try
        {
            // The whole file is read into one array; a missing file has length 0, and opening it
            // then throws, which returns null.
            byte[] data = new byte[(int)file.length()];
            FileInputStream in = new FileInputStream(file);
            int read = 0;
            while(read < data.length)
                read += in.read(data, read, data.length - read);
            in.close();
            return new String(data, "UTF-8");
        }
        catch(Exception e)
        {
            Log.d("BKUP", "UNABLE TO READ " + name);
            return null;
        }
    }

    //Length the server gives for a file, or -1 when it can't be had
    public static long remoteFileLength(URL url)
    {
        try
        {
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            // HEAD fetches only the headers, so the length is known without downloading the body.
            con.setRequestMethod("HEAD");
            // getContentLengthLong is itself -1 when the server sends no length header.
            long length = con.getResponseCode() == HttpURLConnection.HTTP_OK ? con.getContentLengthLong() : -1;
            con.disconnect();
            return length;
        }
        catch(Exception e)
        {
            return -1;
        }
    }
}

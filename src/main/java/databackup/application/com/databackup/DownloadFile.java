/*
 * Downloads a restore file from the server into external storage, checking free space before
 * writing and RestoreService's stop flag after each read.
 */
package databackup.application.com.databackup;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFile
{
    /**
     * Saves the body of url to path under external storage. Returns 1 when saved, 0 when it
     * failed, -2 when the storage has less space left than the file needs and -1 when the restore
     * was stopped during the download (the part written is deleted).
     */
    public int download(String url, String path)
    {
        // path is relative to the root of external storage.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        try
        {
            HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
            if(con.getResponseCode() != HttpURLConnection.HTTP_OK)
                return 0;
            MemorySize.getSdcardInfo();
            // getContentLengthLong is -1 when the server sends no length, which passes this check.
            if(con.getContentLengthLong() > MemorySize.INTERNAL_SIZE_LEFT)
            {
                con.disconnect();
                return -2;
            }
            InputStream in = con.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while((n = in.read(buffer)) > 0)
            {
                // Checked after each read and before writing it, so a stop discards that chunk and
                // the partial file.
                if(RestoreService.stopthread)
                {
                    in.close();
                    out.close();
                    file.delete();
                    return -1;
                }
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            return 1;
        }
        catch(Exception e)
        {
            Log.d("BKUP", "DOWNLOAD FAILED " + url);
            // Every exception, including a failure to open the output file, returns 0.
            return 0;
        }
    }
}

/*
 * Gathers the file paths of images listed in the device's external MediaStore for a backup.
 * backupPictures calls the static query helper, then sums the sizes of the returned files only to
 * log a count and a megabyte total. The helper walks the query cursor row by row, reports progress
 * through Components.setNotifText, keeps non-null paths that contain the given start path, and
 * stops early once BackupService.stopthread is true, returning whatever it has collected so far.
 */
package databackup.application.com.databackup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class Pictures
{
    private Context context;

    public Pictures(Context context)
    {
        this.context = context;
    }

    //Collect the paths of all pictures for backup
    public ArrayList<String> backupPictures(String startPath)
    {
        //Get all the images
        final ArrayList<String> shownImages = getAllShownImagesPath(context, "");
        if(shownImages != null)
        {
            long bytes = 0;
            Log.d("BKUP", shownImages.size() + " images found...");
            for(int i =0;i < shownImages.size(); i++)
            {
                File f = new File(shownImages.get(i));
               // File.length returns 0 for a path that no longer exists, so stale entries add
               // nothing to the total.
               bytes += f.length();

            }
            // The 1024.0 makes the division floating point. Example: 3,145,728 bytes / 1,048,576 =
            // 3.0 MB.
            double sizeinMB = bytes/(1024.0*1024);
            Log.d("BKUP", sizeinMB + " MB total...");
        }

        return shownImages;
    }

    private static ArrayList<String> getAllShownImagesPath(Context context, String startpath)
    {
        ArrayList<String> listOfAllImages = new ArrayList<>();
        Uri uri;
        Cursor cursor;
        int column_index_data, column_index_folder_name;
        String absolutePathOfImage = null;
        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

        cursor = context.getContentResolver().query(uri, projection, null,
                null, null);

        Log.d("BKUP", "uri is " + uri.toString());
        Log.d("BKUP", "cursor len " + cursor.getCount());
        column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        column_index_folder_name = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        int i = 0;
        while (cursor.moveToNext())
        {
            //Stop thred if button is pressed
            if (BackupService.stopthread == true)
            {
                // Breaking out still reaches cursor.close below and returns only the paths
                // gathered before the stop.
                break;
            }
            else
            {

                i++;
                // i counts every row visited, including rows the filter drops, so a full pass ends
                // at "n of n".
                Components.setNotifText("Preparing Pictures... " + i + " of " + cursor.getCount());
                absolutePathOfImage = cursor.getString(column_index_data);
                if (absolutePathOfImage != null && absolutePathOfImage.contains(startpath))
                {
                    listOfAllImages.add(absolutePathOfImage);
                }

            }
        }
        cursor.close();

        return listOfAllImages;
    }
}

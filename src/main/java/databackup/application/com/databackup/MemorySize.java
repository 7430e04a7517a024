package databackup.application.com.databackup;

import android.os.Environment;
import android.os.StatFs;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MemorySize
{
    /**
     * Hold the results of the last call to either getter and stay zero until one of them runs.
     */
    public static long EXTERNAL_SIZE = 0, EXTERNAL_SIZE_LEFT = 0, INTERNAL_SIZE = 0, INTERNAL_SIZE_LEFT = 0;
    public static int EXTERNAL_SIZE_MB = 0, EXTERNAL_SIZE_LEFT_MB = 0, INTERNAL_SIZE_MB = 0, INTERNAL_SIZE_LEFT_MB = 0;
    public static double EXTERNAL_SIZE_GB = 0, EXTERNAL_SIZE_LEFT_GB = 0, INTERNAL_SIZE_GB = 0, INTERNAL_SIZE_LEFT_GB = 0;

    //Get info of external sdcard
    public static void getExternalSdcardInfo()
    {
        long bytesTotal = 0, bytesLeft = 0;
        try {
            StatFs stat = new StatFs("/mnt/sdcard/external_sd");
            // The block size is cast to long so the product can't overflow int; for example, 4096-byte
            // blocks × 1,000,000 blocks = 4,096,000,000 bytes, which is past 2,147,483,647.
            bytesTotal = (long)stat.getBlockSize() * stat.getBlockCount();
            bytesLeft = (long)stat.getBlockSize() * stat.getAvailableBlocks();
        }
        catch (IllegalArgumentException e) {
            // No card is mounted at that path, so its sizes read as zero.
        }

        // Dividing a long truncates the MB toward zero, and GB is taken from that MB; for example,
        // 1536 MB gives 1.5 GB.
        int EXTERNAL_SIZE_MB = (int)(bytesTotal / (1024*1024));
        double EXTERNAL_SIZE_GB = (double)EXTERNAL_SIZE_MB/1024;
        int EXTERNAL_SIZE_LEFT_MB = (int)(bytesLeft / (1024*1024));
        double EXTERNAL_SIZE_LEFT_GB = (double)EXTERNAL_SIZE_LEFT_MB/1024;


        MemorySize.EXTERNAL_SIZE = bytesTotal;
        MemorySize.EXTERNAL_SIZE_MB = EXTERNAL_SIZE_MB;
        // Rounded to at most two decimals by df and parsed back to a double; for example, 1.4990
        // becomes "1.5" and then 1.5.
        MemorySize.EXTERNAL_SIZE_GB = Double.parseDouble(df.format(EXTERNAL_SIZE_GB));
        MemorySize.EXTERNAL_SIZE_LEFT = bytesLeft;
        MemorySize.EXTERNAL_SIZE_LEFT_MB = EXTERNAL_SIZE_LEFT_MB;
        MemorySize.EXTERNAL_SIZE_LEFT_GB = Double.parseDouble(df.format(EXTERNAL_SIZE_LEFT_GB));
    }

    //Get info of sdcard
    public static void getSdcardInfo()
    {
        // Measures the primary shared storage directory instead of a fixed path.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesTotal = (long)stat.getBlockSize() * stat.getBlockCount();
        long bytesLeft = (long)stat.getBlockSize() * stat.getAvailableBlocks();

        int INTERNAL_SIZE_MB = (int)(bytesTotal / (1024*1024));
        double INTERNAL_SIZE_GB = (double)INTERNAL_SIZE_MB/1024;
        int INTERNAL_SIZE_LEFT_MB = (int)(bytesLeft / (1024*1024));
        double INTERNAL_SIZE_LEFT_GB = (double)INTERNAL_SIZE_LEFT_MB/1024;


        MemorySize.INTERNAL_SIZE = bytesTotal;
        MemorySize.INTERNAL_SIZE_MB = INTERNAL_SIZE_MB;
        MemorySize.INTERNAL_SIZE_GB = Double.parseDouble(df.format(INTERNAL_SIZE_GB));
        MemorySize.INTERNAL_SIZE_LEFT = bytesLeft;
        MemorySize.INTERNAL_SIZE_LEFT_MB = INTERNAL_SIZE_LEFT_MB;
        MemorySize.INTERNAL_SIZE_LEFT_GB = Double.parseDouble(df.format(INTERNAL_SIZE_LEFT_GB));
    }

    //Format of decimal data to 2 decimal points, always with a dot so that parseDouble reads it back
    private static DecimalFormat df = new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US));
}

/*
 * Public static fields used as process-wide globals, read and written from the activities,
 * services and Components without locking.
 */
package databackup.application.com.databackup;

import android.os.Handler;
import android.widget.Button;

//Settings and state shared by the activities, the services and Components
public class Config
{
    /**
     * The backup server's address, a plain setting; the start and the tests point it at the
     * server they run.
     */
    public static String ADDR = "http://127.0.0.1:8080";
    //Id of the logged-in user, read from StoredVariable "uid" when the main page opens
    public static String USER_ID = "";
    //Premium number and text of the subscription SMS
    public static String PHONE_NUMBER = "5556";
    public static String MESSAGE = "SUBSCRIBE BACKUP";
    //Action button of the main page and the handler of its thread, for changes from other threads
    public static Button BKUPRESTBUT;
    /**
     * Stays null until the page sets it; Components drops changes while it is null.
     */
    public static Handler handler;
    /**
     * Which action the main button starts next; BackupService.finish sets it back to STARTBACKUP.
     */
    public static Option.sel_option option = Option.sel_option.STARTBACKUP;
}

package databackup.application.com.databackup;

//Enum which indicates whether user has clicked any button
public class Option
{
    /**
     * Values name which start or stop action, for backup or restore, was chosen.
     */
    public static enum sel_option{STARTBACKUP, STOPBACKUP, STARTRESTORE, STOPRESTORE}
}

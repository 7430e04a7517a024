/*
 * Runs the main screen of a backup app. The user toggles which data categories (pictures, SMS,
 * contacts, call log) to back up or restore, and each choice is saved through StoredVariable. A
 * single action button starts or stops BackupService or RestoreService, and its current meaning is
 * held in Config.option. At creation a background thread checks the subscription. If the user has
 * not paid, a dialog sends a charging SMS; the sent broadcast records payment, and a 10-second
 * timer reports failure if that broadcast never came back. On KitKat and later the app asks to
 * become the default SMS app before sending, then asks to hand the role back to the package saved
 * in defaultSMSAPP.
 */
package databackup.application.com.databackup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import databackup.application.com.databackup.library.UserFunctions;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MainPageActivity extends AppCompatActivity{
	/**
	 * Package of the default SMS app, captured by getDefaultSMSApp before this app asks for the
	 * role. Every later ACTION_CHANGE_DEFAULT request that hands the role back reads it.
	 */
	public static String defaultSMSAPP="";

	
	

	 /**
	  * Read once when the class loads. It is compared against KITKAT to decide whether the
	  * default-SMS role has to be switched around the charging SMS.
	  */
	 public static int currentapiVersion = Build.VERSION.SDK_INT;
	BroadcastReceiver sendlistener,deliverlistener;
    ImageButton btncontact,btnsms,btncalllog,btnsettings,btnpic;
    Button btnbkuppage,btnrestpage,btnaction;
    TextView txtnotif;
    SQLiteDatabase myDB;
    RelativeLayout layoutparent;
    /**
     * The two values of open_page. They decide whether a category button toggles the BACKUP_ or
     * the RESTORE_ flag for its category.
     */
    private int 
    RESTOREPAGE=1,
    BACKUPPAGE=0;
    	/**
    	 * Passed to sendTextMessage; the platform fires them as broadcasts that sendlistener and
    	 * deliverlistener catch.
    	 */
    	PendingIntent sentPendingIntent;
    	PendingIntent deliveredPendingIntent;

    	String SMS_SENT="SMS_SENT";
    	String SMS_DELIVERED="SMS_DELIVERED";
    	/**
    	 * Random per activity instance and sent as an extra on the sent intent. sendlistener drops
    	 * any SMS_SENT broadcast that lacks this exact value, so only a send made through these
    	 * pending intents can mark the user as paid.
    	 */
    	private final String sentToken=UUID.randomUUID().toString();
    	/**
    	 * Starts on the backup page, matching the imgButtonsForBackup call in onCreate.
    	 */
    	private int open_page=BACKUPPAGE;
    	Intent backgroundrestoreservice=null;
    	
    	/**
    	 * Created on the main thread as a field initializer, so work posted to it from the
    	 * subscription thread or the timers runs where views may be touched.
    	 */
    	Handler handler = new Handler();

	Option.sel_option 
    option=Option.sel_option.STARTBACKUP;
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.activity_main_page);  
   
	  //DATABASE OF UPLOADED PICS
	  myDB = openOrCreateDatabase("uploadedpics.db",MODE_PRIVATE,null);
	  myDB.execSQL("CREATE TABLE IF NOT EXISTS "
	    + "pics(pic_id integer primary key autoincrement,"
	    + "file text NOT NULL)");

	 	 
	  //VARIABLES REFERENCING VIEWS ON LAYOUT
	  btncontact=findViewById(R.id.btncontact);
	  btnsms=findViewById(R.id.btnsms);
	  btncalllog=findViewById(R.id.btncalllog);
	  btnsettings=findViewById(R.id.btnsettings);
	  btnpic=findViewById(R.id.btnpic);
	  btnbkuppage=findViewById(R.id.btnbkuppage);
	  btnrestpage=findViewById(R.id.btnrestorepage);
	  btnaction=findViewById(R.id.btnstartaction);
	  txtnotif=findViewById(R.id.txtnotif);
	  // Static references let Components helpers such as imgButtonsForBackup, disableButtons and
	  // setNotifText reach these views without holding the activity.
	  Components.btncalllog=btncalllog;
	  Components.btncontact=btncontact;
	  Components.btnpic=btnpic;
	  Components.btnsms=btnsms;
	  Components.btnbkuppage=btnbkuppage;
	  Components.btnrestpage=btnrestpage;
	  Components.btnaction=btnaction;
	  Components.txtnotif=txtnotif;

	  layoutparent=findViewById(R.id.parent_layout);        
       
	  

	  // Shares the action button and the main-thread handler through Config with code outside this
	  // activity.
	  Config.BKUPRESTBUT=btnaction;
	  Config.handler=handler;

	 
	  
   
	  //GET PENDING INTENTS
	  Intent sentIntent=new Intent(SMS_SENT);
	  // setPackage limits the broadcast to this app. FLAG_UPDATE_CURRENT replaces the extras of
	  // any matching PendingIntent, so the token the receiver checks is always this instance's.
	  sentIntent.setPackage(getPackageName());
	  sentIntent.putExtra(SMS_SENT, sentToken);
	  sentPendingIntent = PendingIntent.getBroadcast(this,0,sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	  // Unlike the sent intent, this one carries no token and no package and uses flags 0.
	  deliveredPendingIntent = PendingIntent.getBroadcast(this, 0,new Intent(SMS_DELIVERED), 0);

	  //HANDLERS FOR THE BROADCASTS FOR SMS 
		 sendlistener=new BroadcastReceiver(){ 
		  @Override
		  public void onReceive(Context arg0, Intent arg1) {
		   Log.d("IN BROADCAST", "CHECKING SENT RESULT CODE");
		   // A missing intent or a wrong token returns before anything is recorded.
		   if(arg1==null||!sentToken.equals(arg1.getStringExtra(SMS_SENT)))
			   return;
		   // The result code carries SmsManager's outcome for the send.
		   switch (getResultCode()){
		    case Activity.RESULT_OK:
		    	// Tells the 10-second timer the send succeeded so it shows no failure message.
		    	// Only the OK case sets it.
		    	StoredVariable.putValue("IN_SENT_LISTENER", true);

		    	StoredVariable.putValue("PAID", true);
		    	// Stored as milliseconds since the epoch; isExpired counts days from this value.
		    	StoredVariable.putValue("LASTSUBSNDATE", String.valueOf(Calendar.getInstance().getTimeInMillis()));
		    	UserFunctions fns=new UserFunctions();
		    	fns.subscribeUser();	
		    	Dialogs.showMessage(MainPageActivity.this, "Thank you for subscribing." +
		    			"Your subscription will last for 30 days.Enjoy!");
				// Asks the user to give the default SMS role back to the package saved before the
				// send.
				if(currentapiVersion>=Build.VERSION_CODES.KITKAT){
					Log.d("C TO DEFAULT SMS APP","SMS ENABLED");
						Intent intent =
								new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
						intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
								MainPageActivity.
								defaultSMSAPP);
						intent.setFlags(Intent.
								FLAG_ACTIVITY_NEW_TASK);
						MainPageActivity.this.startActivity(intent);
						
					}
		    	break;
		    // All four error codes show the same message. Any other result code matches no case
		    // and does nothing.
		    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				Dialogs.showMessage(MainPageActivity.this, "Unable to charge. Please check your account balance.");
				break;
		    case SmsManager.RESULT_ERROR_NO_SERVICE:
				Dialogs.showMessage(MainPageActivity.this, "Unable to charge. Please check your account balance.");

		    	break;
		    case SmsManager.RESULT_ERROR_NULL_PDU:
				Dialogs.showMessage(MainPageActivity.this, "Unable to charge. Please check your account balance.");

		    	break;
		    case SmsManager.RESULT_ERROR_RADIO_OFF:
				Dialogs.showMessage(MainPageActivity.this, "Unable to charge. Please check your account balance.");

		    	break;
		   
		   }
		  }
		 };
		   // Both handled result codes, and any other, leave the delivery outcome unused.
		   deliverlistener =new BroadcastReceiver(){ 
		  @Override
		  public void onReceive(Context arg0, Intent arg1) {
		   Log.d("IN BROADCAST", "CHECKING DELIVERED RESULT CODE");
		   switch (getResultCode()){
		    case Activity.RESULT_OK:
		    	break;
		    case Activity.RESULT_CANCELED:
		    	break;
		   
		  }
		  }
		 };
		 
		  
		  //REGISTER THE BROADCASTS
		  registerReceiver(sendlistener, new IntentFilter(SMS_SENT));
		  registerReceiver(deliverlistener, new IntentFilter(SMS_DELIVERED));

		  if(new Intent(SMS_SENT)==null)
		   Log.d("SENT PENDING INTENT", "NULL");
		  if(sentPendingIntent==null)
			   Log.d("SENT PENDING INTENT", "NULL");
		  if(deliveredPendingIntent==null)
			   Log.d("DEIVERED PENDING INTENT", "NULL");


		//BACKGROUND RESTORE SERVICE
		  backgroundrestoreservice=new Intent(this, RestoreService.class);
		
		
		  //BACKGROUND SERVICES
		  Intent backgrounduploadservice=new Intent(this, BackupService.class);

		  
		 
		 //STOP BACKGROUND SERVICES
		 stopService(backgrounduploadservice);
		 stopService(backgroundrestoreservice);
		
		  
	     // Shows the category icons for the backup page, matching open_page's starting value.
	     Components.imgButtonsForBackup(this);
		  
	 	  // Runs the subscription check off the main thread. Only the dialog is posted back
	 	  // through handler, because dialogs must be shown on the main thread.
	 	  Thread tt=new Thread(new Runnable(){
	 		  @Override
	 			  public void run(){
	 			 
	 				 Config.USER_ID=StoredVariable.getString("uid");
	 				 UserFunctions usd=new UserFunctions();
	 				 // A stored -1 means no subscription date. This must run before isExpired:
	 				 // left at -1, days would be roughly (now + 1) / 86,400,000, far above 30, and
	 				 // the user would be unsubscribed at once. The stored string must parse as a
	 				 // long.
	 				 if(Long.parseLong(StoredVariable.getString("LASTSUBSNDATE"))
	 						 ==-1&&usd.isubsd()){
	 					StoredVariable.putValue("LASTSUBSNDATE",String.valueOf(Calendar.
	 									getInstance().getTimeInMillis()));
	 					 	Log.d("SUBSD","NEW PHONE SUBSD");
	 					 }
	 				 // Expiry clears both SUBSN and PAID and unsubscribes the user on the
	 				 // UserFunctions side.
	 				 if(isExpired()){
	 					 	
	 					 	StoredVariable.putValue("SUBSN", false);
	 					 	UserFunctions fns=new UserFunctions();
	 					 	fns.unSubscribeUser();
	 				    	StoredVariable.putValue("PAID", false);
	 					 }
	
	 				 

	 			// With neither flag set, the subscription dialog is offered. With PAID but not
	 			// SUBSN, subscribeUser brings the other side in line. With SUBSN set, nothing
	 			// happens.
	 			if (!StoredVariable.getBoolean("SUBSN")&&!StoredVariable.getBoolean("PAID")) {
	 			 handler.post(new Runnable() {
	 			 @Override
	 			 public void run() {
	  
	 							showSubsnDialog();
	 			 }
	 			 });
		   
	 				 				}else if(!StoredVariable.getBoolean("SUBSN")&&
	 				StoredVariable.getBoolean("PAID")){
	 				 	UserFunctions fns=new UserFunctions();
	 				 	fns.subscribeUser();
	 				} 
	 			  }
	 			 });
	 	  tt.start();


		  //ON BUTTON CLICK LISTENERS
		  
		  
		  
		  
		  //ON SETTINGS BUTTON CLICK LISTENER
				btnsettings.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
					// Opens MyAccount on top of this screen; this activity is not finished.
					Intent intent = new Intent(MainPageActivity.this, MyAccount.class);
			        MainPageActivity.this.startActivity(intent);
		  		}
		  });
		  
		  
		  //ON PIC BUTTON CLICK LISTENER
			btnpic.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					
			
					// The same button edits a different saved flag depending on open_page. A grey
					// icon means off and a blue icon means on, and the icon is switched in the
					// same branch as the flag so the two stay in step.
					if (open_page == BACKUPPAGE) {
						if (StoredVariable.getBoolean("BACKUP_PICS")) {

							btnpic.setImageDrawable(getResources().getDrawable(
									R.drawable.pic_grey));
							StoredVariable.putValue("BACKUP_PICS", false);

						} else {
							btnpic.setImageDrawable(getResources().getDrawable(
									R.drawable.pic_blue));
							StoredVariable.putValue("BACKUP_PICS", true);

						}
					} else {
						if (StoredVariable.getBoolean("RESTORE_PICS")){

							btnpic.setImageDrawable(getResources().getDrawable(
									R.drawable.pic_grey));
							StoredVariable.putValue("RESTORE_PICS", false);

						} else {
							btnpic.setImageDrawable(getResources().getDrawable(
									R.drawable.pic_blue));
							StoredVariable.putValue("RESTORE_PICS", true);

						}
					}

				}
			});
			
			
			//ON SMS BUTTON CLICK LISTENER
			btnsms.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Toggles BACKUP_SMS or RESTORE_SMS. RESTORE_SMS is read again when a restore
					// is cancelled, to decide whether to hand back the SMS role.
					if (open_page == BACKUPPAGE) {
						if (StoredVariable.getBoolean("BACKUP_SMS")) {
							btnsms.setImageDrawable(getResources().getDrawable(
									R.drawable.sms_grey));
							StoredVariable.putValue("BACKUP_SMS", false);

						} else {
							btnsms.setImageDrawable(getResources().getDrawable(
									R.drawable.sms_blue));

							StoredVariable.putValue("BACKUP_SMS", true);
						}
					} else {
						if (StoredVariable.getBoolean("RESTORE_SMS")) {
							btnsms.setImageDrawable(getResources().getDrawable(
									R.drawable.sms_grey));
							StoredVariable.putValue("RESTORE_SMS", false);

						} else {
							btnsms.setImageDrawable(getResources().getDrawable(
									R.drawable.sms_blue));
							StoredVariable.putValue("RESTORE_SMS", true);

						}
					}
				}
			});
			
			
			//ON CONTACT BUTTON CLICK LISTENER
			btncontact.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					 // Same toggle pattern for contacts: the icon colour follows the flag written
					 // in the same branch.
					 if(open_page==BACKUPPAGE){
							if(StoredVariable.getBoolean("BACKUP_CONTACT")){
								btncontact.setImageDrawable(getResources().getDrawable(R.drawable.contact_grey));
								
								StoredVariable.putValue("BACKUP_CONTACT",false);

							}
							else{
								btncontact.setImageDrawable(getResources().getDrawable(R.drawable.contact_blue));
								
								StoredVariable.putValue("BACKUP_CONTACT",true);

								
							}
								
						}else{
							if(StoredVariable.getBoolean("RESTORE_CONTACT")){
								btncontact.setImageDrawable(getResources().getDrawable(R.drawable.contact_grey));
								StoredVariable.putValue("RESTORE_CONTACT",false);

								}
							else{
								btncontact.setImageDrawable(getResources().getDrawable(R.drawable.contact_blue));
								StoredVariable.putValue("RESTORE_CONTACT",true);

								
							}
						}
				}
			});
			
			
			//ON CALL LOG BUTTON CLICK LISTENER
			btncalllog.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {

					// Same toggle pattern for the call log, keyed to BACKUP_CALL_LOG or
					// RESTORE_CALL_LOG.
					if(open_page==BACKUPPAGE){
						if(StoredVariable.getBoolean("BACKUP_CALL_LOG")){
							btncalllog.setImageDrawable(getResources().getDrawable(R.drawable.call_log_grey));
							StoredVariable.putValue("BACKUP_CALL_LOG",false);

							}
						else{
							btncalllog.setImageDrawable(getResources().getDrawable(R.drawable.call_log_blue));
							StoredVariable.putValue("BACKUP_CALL_LOG",true);

							
						}
							
					}else{
						if(StoredVariable.getBoolean("RESTORE_CALL_LOG")){
							btncalllog.setImageDrawable(getResources().getDrawable(R.drawable.call_log_grey));
							StoredVariable.putValue("RESTORE_CALL_LOG",false);

							}
						else{
							btncalllog.setImageDrawable(getResources().getDrawable(R.drawable.call_log_blue));
							StoredVariable.putValue("RESTORE_CALL_LOG",true);	
						}
					}
				}
			});
			
			//BACKUP PAGE BUTTON CLICK LISTENER
			btnbkuppage.setOnClickListener(new OnClickListener() {
				
				
				@Override
				public void onClick(View v) {

					 // Switching pages swaps the icons, the hint text and the background. The
					 // saved "backup" flag then decides whether the action button offers start or
					 // cancel, so a backup still running shows its cancel state.
					 open_page=BACKUPPAGE;		 
					 Components.imgButtonsForBackup(MainPageActivity.this);	
					 Components.setNotifText("Backup your data to cloud.");
	                 layoutparent.setBackgroundResource(R.drawable.bg2);
					
		        	 boolean backupongoing=StoredVariable.getBoolean("backup");

					 if(backupongoing){
						 Config.option=Option.sel_option.STOPBACKUP;
						 btnaction.setBackgroundResource(R.drawable.cancel_bkup_btn);
					 } else {
						 Config.option=Option.sel_option.STARTBACKUP;
						 btnaction.setBackgroundResource(R.drawable.start_bkup_btn);
					 }
					

				}
			});
			
			//RESOTRE PAGE BUTTON CLICK LISTENER
			btnrestpage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					 // Mirror of the backup-page listener, driven by the saved "restore" flag and
					 // the STARTRESTORE/STOPRESTORE options.
					 open_page=RESTOREPAGE;			 
					 Components.imgButtonsForRestore(MainPageActivity.this);	
					 Components.setNotifText("Restore your data to your phone.");
			         layoutparent.setBackgroundResource(R.drawable.bg1);
			        	 boolean restoreongoing=StoredVariable.getBoolean("restore");

					 	if(restoreongoing){
					 		Config.option=Option.sel_option.STOPRESTORE;					 		
					 		 btnaction.setBackgroundResource(R.drawable.cancel_rstr_btn);
					 	 } else {
					 		Config.option=Option.sel_option.STARTRESTORE;
					 		 btnaction.setBackgroundResource(R.drawable.start_rstr_btn);
					 	 }
						 					
					}
			});
			
			//LISTENER FBR ACTION BUTTON
			btnaction.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
						
					// Dispatches on Config.option. Start options also require PAID. If PAID is
					// false, a start option matches none of the four branches and falls through to
					// the subscription dialog.
					if(Config.option.equals(Option.sel_option.STARTBACKUP)&&StoredVariable.
							getBoolean("PAID")){
								Log.d("BKUP", "BKUP START");
					
					 		//DISABLE THE PAGE BUTTONS UNTIL THE PROCESS ENDS
					 		Components.disableButtons(); /** set buttons unclickable **/
					 		btnrestpage.setEnabled(false);
					 		btnbkuppage.setEnabled(false);
					     	
							//START THE BACKUP SERVICE
							BackupService.stopthread=false;
							MainPageActivity.this.startService(backgrounduploadservice);
		      

							Config.option=Option.sel_option.STOPBACKUP;
							btnaction.setBackgroundResource(R.drawable.cancel_bkup_btn);
									
							}else if(Config.option.equals(Option.sel_option.STOPBACKUP)){
								Log.d("BKUP", "BKUP STOP");
								// Cancelling only raises the stop flag and switches the option
								// back to start. The service is not stopped here, and the hint
								// text tells the user to wait.
								BackupService.stopthread=true;							
								Config.option=Option.sel_option.STARTBACKUP;
							
								//SUSPEND THE SERVICE
								btnrestpage.setEnabled(true);
								 Components.disableActionButton(false);
								 Log.d("BKUP", "here");

								Components.setNotifTextNoThread("Cancelling Backup please wait...");
							}else if(Config.option.equals(Option.sel_option.STARTRESTORE)&&StoredVariable.
									getBoolean("PAID")){
									Log.d("BKUP", "RESTORE START");
									//DISABLE THE PAGE BUTTONS UNTIL THE PROCESS ENDS
						   
									//START THE RESTORE 
									startRestore();
								}else
									if(Config.option.equals(Option.sel_option.STOPRESTORE)){
									Log.d("BKUP", "RESTORE STOP");
							  		RestoreService.stopthread=true;						
									Config.option=Option.sel_option.STARTRESTORE;
									//SUSPEND THE SERVICE
								    Components.disableActionButton(false);
									Log.d("BKUP", "here");

								Components.setNotifTextNoThread("Cancelling Restore please wait...");								
								btnbkuppage.setEnabled(true);
								// When SMS restore was selected on KitKat or later, asks to hand
								// the SMS role back to defaultSMSAPP. It uses request code 5, the
								// same code as the subscription dialog, so its result also enters
								// that branch of onActivityResult.
								if(StoredVariable.getBoolean("RESTORE_SMS")&&currentapiVersion>=Build.VERSION_CODES.KITKAT){
									Log.d("STARTING TO RESTORE","SMS ENABLED");
											Intent intent =
													new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
											intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
													MainPageActivity.
													defaultSMSAPP);
											MainPageActivity.this.startActivityForResult(intent, 5);
										
								}
								 	
							}else{

								// Reached for a start option while PAID is false.
								showSubsnDialog();
							}

					
				}


			});

	   
	 	
}
	 
	 /**
	  * Starts or resumes a restore. It gives RestoreService a reference to this activity, locks
	  * the category and page buttons, clears the stop flag before startService, and turns the
	  * action button into cancel by setting STOPRESTORE. It is also called from outside the click
	  * listener, so it must run after onCreate has built backgroundrestoreservice.
	  */
	 public void startRestore(){
			Log.d("19 RESTORE ", "STARTED");
			RestoreService.activity=MainPageActivity.this;
			
			Components.disableButtons();
			btnbkuppage.setEnabled(false);
			btnrestpage.setEnabled(false);

			//START/RESUME THE SERVICE
			RestoreService.stopthread=false;
			MainPageActivity.this.startService(backgroundrestoreservice);

			Config.option=Option.sel_option.STOPRESTORE;
			btnaction.setBackgroundResource(R.drawable.cancel_rstr_btn);
				
		}

	 
	 
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	  // Inflate the menu; this adds items to the action bar if it is present.
	  getMenuInflater().inflate(R.menu.menu_main_page, menu);
	  // Returning true makes the inflated menu visible.
	  return true;
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	  // Handle action bar item clicks here. The action bar will
	  // automatically handle clicks on the Home/Up button, so long
	  // as you specify a parent activity in AndroidManifest.xml.
	  int id = item.getItemId();

	  //noinspection SimplifiableIfStatement
	  if (id == R.id.action_settings) {
	   // The settings item is consumed with no action.
	   return true;
	  }

	  return super.onOptionsItemSelected(item);
	 }
	 /**
	  * Leaving the screen with Back also raises both services' stop flags. super finishes the
	  * activity first, but the flags are still written.
	  */
	 @Override
		public void onBackPressed(){
			super.onBackPressed();
			RestoreService.stopthread=true;
			BackupService.stopthread=true;
			
			
	}
	    /**
	     * Handles the result of the default-SMS-role request made with code 5. When the switch
	     * succeeded, it sends the charging SMS with both pending intents and starts a 10-second
	     * timer that reports failure unless sendlistener has already set IN_SENT_LISTENER. Any
	     * other result is only logged.
	     */
	    @Override
	    protected void onActivityResult(int requestCode, int 
	    		resultCode, Intent data) {
		       super.onActivityResult(requestCode, resultCode, data);
		       Log.d("REQUEST CODE", ""+requestCode);
		      if ((requestCode == 5) ) {
		        // && binds tighter than ||. So on KitKat exactly it checks whether this app is now
		        // the default and ignores resultCode; on Lollipop and later it trusts RESULT_OK.
		        if (((Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT&&isDefaultSmsApp(this)))
		        		||Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP&&resultCode==RESULT_OK){
		   	 SmsManager smsManager = SmsManager.getDefault(); 
		   	 smsManager.sendTextMessage(Config.PHONE_NUMBER, null,
							Config.MESSAGE, sentPendingIntent, deliveredPendingIntent);
							
							// Timer runs its task on its own thread, so the message and the role
							// hand-back are posted to handler. The 10000L delay is 10 seconds.
							Timer t =new Timer();
							t.schedule(new TimerTask(){

							@Override
							public void run() {
								if(!StoredVariable.getBoolean("IN_SENT_LISTENER")){
							    	Log.d("IN TIMER", "IN TIMER" );

								handler.post(new Runnable(){
								@Override
								public void run() {

									Dialogs.showMessage(MainPageActivity.this, "Unable to charge. Please check your account balance.");
									
									
							    	if(currentapiVersion>=Build.VERSION_CODES.KITKAT){
							    		Log.d("C TO DEFAULT SMS APP2","SMS ENABLED");
							   	   		Intent intent =
							   	   				new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
							   			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
							   					MainPageActivity.
							   					defaultSMSAPP);
							   			intent.setFlags(Intent.
								   			FLAG_ACTIVITY_NEW_TASK);
							   			MainPageActivity.this.startActivity(intent);
							   			
							   		}
								
									
								}
								
								});
								
								
								}
							}
							
							}, 10000L);
			
			
		   	 

		   }else {
				Log.d("19 RESTORE ", "FAILED");
   		}	}

		 
		}
	    /**
	     * Must run before this app requests the SMS role; once the switch is made, the default
	     * package would be this app itself.
	     */
	    @TargetApi(Build.VERSION_CODES.KITKAT)
	    private void getDefaultSMSApp() {
	    	    defaultSMSAPP = Telephony.Sms.getDefaultSmsPackage(this);
	    }
	    /**
	     * True when the system's default SMS package equals this app's package name.
	     */
	    @TargetApi(Build.VERSION_CODES.KITKAT)
		public static boolean isDefaultSmsApp(Context context) {    
			   return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
		  } 
	 
	 /**
	  * myDB and both receivers are set in onCreate. The null checks guard the unregister calls for
	  * the receivers.
	  */
	 @Override
	public void onDestroy() {
		super.onDestroy();
		 myDB.close();
		 if(sendlistener!=null)
		  unregisterReceiver(sendlistener);
		 if(deliverlistener!=null)
		  unregisterReceiver(deliverlistener);
		
	}
	
	/**
	 * Runs on every return to the screen. Without a saved login it finishes this activity and
	 * opens Login.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Check for login session. If not logged in then redirect to Login page
		if(!StoredVariable.getBoolean("loggedin")){
			finish();
            Intent i = new Intent(MainPageActivity.this,Login.class);
            startActivity(i);

		}
	}
	
	/**
	 * Builds a non-cancelable yes/no dialog. Cancel only dismisses it. OK on KitKat and later
	 * saves the current default SMS app and asks for the role with code 5, and the send happens in
	 * onActivityResult. Before KitKat, OK sends the charging SMS directly, logs any exception, and
	 * starts the same 10-second failure timer. The dialog is dismissed in both cases.
	 */
	public void showSubsnDialog(){
		final Dialog dialog=new Dialog(MainPageActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.yesno_dialog);
		dialog.setCancelable(false);
		Button btncancel=dialog.findViewById(R.id.btncancel);
		Button btnok=dialog.findViewById(R.id.btnok);
		btncancel.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
		dialog.dismiss();
		}
		});
		btnok.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(final View arg0) {
			
		if(currentapiVersion>=Build.VERSION_CODES.KITKAT){
    		Log.d("STARTING TO RESTORE","SMS ENABLED");
    		getDefaultSMSApp();
				Intent intent =
						new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
				intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
						MainPageActivity.
						this.getPackageName());
				MainPageActivity.this.startActivityForResult(intent, 5);
				
			}else{
			// Only the pre-KitKat path reaches here and sends at once, since those versions need
			// no default-SMS role to send.
			Log.d("SMS SENT STATUS", sentPendingIntent.toString());
			Log.d("SMS DELIVERED STATUS", deliveredPendingIntent.toString());

		try{
		SmsManager smsManager = SmsManager.getDefault(); 
		smsManager.sendTextMessage(Config.PHONE_NUMBER, null,
				Config.MESSAGE, sentPendingIntent, deliveredPendingIntent);}
		catch(Exception e){Log.d("UNABLE TO SEND", "UNABLE TO SEND SMS");}
		
		Timer t =new Timer();
		t.schedule(new TimerTask(){

		@Override
		public void run() {
			// Reads the flag that only sendlistener's RESULT_OK case sets. If it is still false
			// after 10 seconds, the user sees the failure message and, on KitKat and later, is
			// asked to restore the previous SMS app.
			if(!StoredVariable.getBoolean("IN_SENT_LISTENER")){
		    	Log.d("IN TIMER", "IN TIMER" );

			handler.post(new Runnable(){
			@Override
			public void run() {
				Dialogs.showMessage(MainPageActivity.this, "Unable to charge. Please check your account balance.");
		    	if(currentapiVersion>=Build.VERSION_CODES.KITKAT){
		    		Log.d("C TO DEFAULT SMS APP","SMS ENABLED");
		   	   		Intent intent =
		   	   				new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		   			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
		   					MainPageActivity.
		   					defaultSMSAPP);
		   			intent.setFlags(Intent.
			   			FLAG_ACTIVITY_NEW_TASK);
		   			MainPageActivity.this.startActivity(intent);
		   			
		   		}
			
				
			}
			
			});
			
			
			}
		}
		
		}, 10000L);}
		dialog.dismiss();
		}
		});	
		dialog.show();
	
				
		
	}
	/**
	 * Whole days since LASTSUBSNDATE. Integer division by 86,400,000 ms truncates, so 30 days and
	 * 23 hours gives 30, which is not expired, while 31 days and 1 hour gives 31, which is. The
	 * stored value must parse as a long.
	 */
	public boolean isExpired(){
		long lastsubsndate=Long.parseLong(StoredVariable.
					getString("LASTSUBSNDATE"));
        long days=(getCurrentDate()-lastsubsndate)/(3600*24*1000);
        Log.d("CURRENT DATE", ""+getCurrentDate());
		Log.d("LASTSUBSNDATE", ""+lastsubsndate);
        Log.d("DAYS", ""+days);
        
		if(days>30)
			return true;
		else 
			return false;
		
	}
	/**
	 * Milliseconds since the epoch, in the same unit as LASTSUBSNDATE.
	 */
	public long getCurrentDate(){
		Calendar cal=Calendar.getInstance();
		return cal.getTimeInMillis();
		
		
	}

}

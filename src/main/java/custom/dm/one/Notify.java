/*
 * Static helper that keeps one shared notification builder, a receiver for its Close button and
 * the Fsservice intent. startService sets each of these up only while its field is null.
 * stopService unregisters the receiver, stops the service, nulls both fields and clears
 * DownloadManager.SERVICE_STARTED. dlComplete calls stopService and then reposts the notification
 * as finished. Because the null fields act as "not set up yet" flags, repeated calls do not add a
 * second action, receiver or service start.
 */
package custom.dm.one;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;

import org.appcelerator.titanium.TiApplication;

public class Notify {
	public static int NOTI_ID = 1;
	public static NotificationCompat.Builder NOTI = null;
	/**
	 * Copied once when the class loads, so a later change to Customdm1Module.APP is not seen here.
	 */
	private static TiApplication APP = Customdm1Module.APP;

	private static final String service_stop_string="fsservice_stop";

	private static BroadcastReceiver receiver = null;

	private static Intent intent_service = null;


	/**
	 * Prefers the current activity and falls back to the application context when no activity is
	 * shown.
	 */
	private static Context getContext(){
		Context context = APP.getCurrentActivity();
		if(context==null){
			//no activity so lets try to get the application context
			context = APP.getApplicationContext();
		}
		return context;
	}



	public static void startService() {
		if(Notify.NOTI==null){

			Intent intent=new Intent(getContext(),Notiact.class);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent instead
			// of creating another one.
			PendingIntent pintent=PendingIntent.getActivity(getContext(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
			NOTI = new NotificationCompat.Builder(getContext())
				.setContentText("Click to view the download status")
				.setContentIntent(pintent)
				.setAutoCancel(true);
		}

		// Set on every call, so a builder that dlComplete marked as done gets back the downloading
		// icon, title and spinner.
		NOTI.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle("Download in progress")
			.setProgress(0, 0, true); // indeterminate progress



		//generate the close button
		if(NOTI.mActions.isEmpty()){
			// The receiver registered below listens for this same action string and calls
			// stopService when it arrives.
			Intent service_stop_intent =  new Intent(service_stop_string);
			PendingIntent service_stop_pintent =  PendingIntent.getBroadcast(getContext(),0,service_stop_intent,PendingIntent.FLAG_UPDATE_CURRENT);

			NOTI.addAction(android.R.drawable.ic_menu_close_clear_cancel,"Close", service_stop_pintent);
		}

		if(Notify.receiver==null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Notify.service_stop_string);

			//INITIALIZE BROADCAST
			Notify.receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context _context, Intent _intent) {

					if (_intent.getAction().equals(Notify.service_stop_string)) {
						//when pressed the close button
						Notify.stopService();
					}
				}
			};

			Notify.APP.registerReceiver(Notify.receiver, filter);
		}

		if(Notify.intent_service == null) {
			Notify.intent_service = new Intent(getContext(), Fsservice.class);
			Notify.APP.startService(Notify.intent_service); //start the service through the application
		}


	}

	/**
	 * Every step is guarded by a null check, so a second call only resets the flag again.
	 */
	public static void stopService(){
		if (Notify.receiver != null) {
			Notify.APP.unregisterReceiver(Notify.receiver);
			Notify.receiver = null;
		}

		if(Notify.intent_service != null) {
			Notify.APP.stopService(Notify.intent_service); //actual stop of the service
			Notify.intent_service = null;
		}

		DownloadManager.SERVICE_STARTED = false;

	}


	public static void notiCancel (int id) {
		NotificationManager noti_mn = (NotificationManager)APP.getSystemService(Context.NOTIFICATION_SERVICE);
		noti_mn.cancel(id);
	}


	/**
	 * Clearing the actions removes the Close button, and reposting under NOTI_ID replaces the
	 * progress notification.
	 */
	public static void dlComplete(String title) {
		Notify.stopService();
		if(NOTI!=null) {
			NOTI.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(title).setProgress(0,0,false);
			NOTI.mActions.clear(); //remove the close button
			NotificationManager noti_mn = (NotificationManager) APP.getSystemService(Context.NOTIFICATION_SERVICE);

			noti_mn.notify(Notify.NOTI_ID, NOTI.build());
		}


	}

}

/*
 * Foreground service that shows Notify.NOTI under Notify.NOTI_ID while it runs and removes that
 * notification when destroyed.
 */
package custom.dm.one;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class Fsservice extends Service{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        startForeground(Notify.NOTI_ID,Notify.NOTI.build());
        // The system does not restart the service if it is killed.
        return Service.START_NOT_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
          return null;
    }
    @Override
    public void onDestroy() {
        stopForeground(true);
    }

}

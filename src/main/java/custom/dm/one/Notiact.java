/*
 * Opened from the download notification, this activity fires a "dm_ui" event on the module when
 * the download manager's handler exists and is not destroyed. Otherwise it relaunches the app's
 * launch activity with the "phelaextra" extra set to "dmui". In both cases it finishes at once and
 * shows no screen of its own.
 */
package custom.dm.one;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.appcelerator.titanium.TiApplication;

public class  Notiact extends Activity {
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            if(DownloadManager.HANDLER != null && !DownloadManager.DESTROYED){
                //it does exist
                //send the event
                Customdm1Module.CM.fireEvent("dm_ui",null);
            }else{
                //it doesnt exist so restart it
                Intent intent=TiApplication.getInstance().getPackageManager().getLaunchIntentForPackage( TiApplication.getInstance().getPackageName() );
                intent.putExtra("phelaextra","dmui");
                startActivity(intent);
            }
            
            finish();

        }
        
        
}

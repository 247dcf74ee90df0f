/*
 * A bound service that, on each bind, posts a download notification and moves itself to the
 * foreground. The binder hands clients the service object directly, which works only for callers
 * in the same process.
 */
package in.searchapp.Searchbypictures;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class MyService extends Service{
	private NotificationManager mNM;
	private final IBinder mBinder = new MyServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
	    builder.setContentTitle(getString(R.string.app_name));
	    builder.setContentText(getString(R.string.downloading));
	    builder.setSmallIcon(android.R.drawable.stat_sys_download);
	
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNM.notify(R.string.app_name, builder.build());
		// Uses the same id as the notify call above, so both calls refer to one notification id.
		startForeground(R.string.app_name, builder.build());
		return mBinder;
	}
	public class MyServiceBinder extends Binder{
		public MyService getService(){
			// Returns the enclosing service so a bound client can call it directly.
			return MyService.this;
		}
	}
}

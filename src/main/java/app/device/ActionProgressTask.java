/*
 * Keeps ProgressTask's dialog up while a device action runs: the background work clears
 * DeviceManager.actionAborted, then checks it every 100 ms for up to 60 checks, about 6 s, and
 * stops early once it turns true.
 */
package app.device;

import android.content.Context;
import android.util.Log;

public final class ActionProgressTask extends ProgressTask {
	
	public ActionProgressTask(Context context, String message) {
		super(context, message);
	}

	@Override
	public Void doInBackground(Void... params) {
		boolean lastState=DeviceManager.actionAborted;
		Log.d("l","BTActionProgress start...");
		
		DeviceManager.actionAborted = false;
		for(int i=0; i<60; i++){
			lastState = DeviceManager.actionAborted;
			// Sleep for 100 ms
			try {Thread.sleep(100);} catch (Exception e) {};
			
			if(DeviceManager.actionAborted)
				break;
		}
		
		lastState = DeviceManager.actionAborted;
		Log.d("l","ActionProgress complete");
		return null;
	}
}

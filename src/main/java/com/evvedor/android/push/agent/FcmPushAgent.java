/*
 * Checks for Google Play services and fetches the Firebase messaging token for a PushCallback.
 * fetchToken first installs the callback as the single static callback of
 * MyFirebaseMessagingService, so later token refreshes reach the same callback. It then asks
 * Firebase for the instance ID and reports the token asynchronously when that task completes.
 */
package com.evvedor.android.push.agent;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class FcmPushAgent {

    /**
     * Example: BRAND "Google" with MODEL "Pixel 3" lower-cases to "pixel 3", which contains
     * "pixel", so this returns true; the brand match ignores case.
     */
    public static boolean isGooglePixelDevice(Context context){
		if (null == context){
			return false;
		}
        if ("google".equalsIgnoreCase(Build.BRAND)
                && (Build.MODEL.toLowerCase().contains("nexus")
					|| Build.MODEL.toLowerCase().contains("pixel"))){
        	return true;
		}
        return false;
    }

    public static void fetchToken(final Context context, final PushCallback callback) {
        // Without Play services the callback is neither registered nor called, so the caller gets
        // no token and no error.
        if (!isPlayServicesAvailable(context)){
            return;
        }
    	// A null callback leaves any earlier registered callback in place.
    	if (null != callback){
    		MyFirebaseMessagingService.clearCallback();
    		MyFirebaseMessagingService.setCallback(callback);
		}
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						// On failure only a log line is written; the callback is not told.
						if (!task.isSuccessful()) {
							Log.d("FCMPushAgent", "getInstanceId failed", task.getException());
							return;
						}

						// Get new Instance ID token
						String token = task.getResult().getToken();

						Log.d("FCMPushAgent", token);
						if (null != callback){
							callback.onToken(new MyFirebaseMessagingService.TokenMessage(token));
						}
					}
				});
    }

    public static boolean isPlayServicesAvailable(Context ctx){
        if (null == ctx){
            return false;
        }
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx) == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }

	public interface PushCallback{
		public void onIntent(Intent intent);
        public void onToken(MyFirebaseMessagingService.TokenMessage msg);
		public void onClick();
        public void onPassThrough(MyFirebaseMessagingService.MessageEvent msg);
	}
}

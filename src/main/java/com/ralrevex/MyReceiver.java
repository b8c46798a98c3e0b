/*
 * Starts BhajansDownloaderService for every broadcast it receives, whatever the action.
 */
package com.ralrevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrevex.services.BhajansDownloaderService;

public class MyReceiver extends BroadcastReceiver {
	@Override 
	public void onReceive(Context context, Intent intent) { 
		context.startService(new Intent(context,  BhajansDownloaderService.class));
	} 
}

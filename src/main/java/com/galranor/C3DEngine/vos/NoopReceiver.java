/*
 * Broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.galranor.C3DEngine.vos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NoopReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

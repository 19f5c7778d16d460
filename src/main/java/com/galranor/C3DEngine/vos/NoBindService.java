/*
 * Service that refuses binding by returning null from onBind.
 */
package com.galranor.C3DEngine.vos;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NoBindService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

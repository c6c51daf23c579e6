package com.ralvovan.androidclient;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class ReportingDownloadService extends ApplicationDownloadService {

	// The binder handed to clients
	private final transient IBinder binder = new MyBinder();

	// Binder for the service that expose it to callers in the same process.
	public class MyBinder extends Binder {

		public ReportingDownloadService getService() {
			// Return this instance so clients can call
			// public methods
			return ReportingDownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same binder. getService hands back this object directly, so it only
		// works for callers in this process.
		return binder;
	}

}

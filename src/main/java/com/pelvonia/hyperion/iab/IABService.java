package com.pelvonia.hyperion.iab;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class IABService extends Service {

	public class RequestPurchase {
	}

	public class RestoreTransactions {
	}

	public IABService() {
	}

	public void setContext(Context aContext) {
	}

	public void unbind() {
	}

	@Override
	public IBinder onBind(Intent aIntent) {
		return null;
	}
}

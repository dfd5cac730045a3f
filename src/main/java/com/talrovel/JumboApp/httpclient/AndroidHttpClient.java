package com.talrovel.JumboApp.httpclient;

import android.os.Build;

/**
 * A convenient wrapper to call the proper AsyncTaskFactory
 */
public class AndroidHttpClient extends AsyncHttpClient {

	/*Inits cookie manager for SDK higher than 8*/
	static {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			ensureCookieManager();
		}
	}

	 public AndroidHttpClient () {
		 this("");
	 }

	/**
	 * Contructs a new client, inits base.
	 */
	public AndroidHttpClient(String pBase) {
		super(new AsyncTaskFactory(), pBase);
	}

	/**
	 * Contructs a new client, inits base and request handlers.
	 */
	public AndroidHttpClient(String pBase, RequestHandler pRequestHandler) {
		super(new AsyncTaskFactory(), pBase, pRequestHandler);
	}
}

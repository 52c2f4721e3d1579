/*
 * Shows the splash layout, loads data on a worker thread, and then opens TabbedMenu once at least
 * SPLASH_TIME has passed. onResume posts MESSAGE_LOAD_DATA, the handler starts run() on a new
 * thread, and run() posts a delayed MESSAGE_EXIT_SPLASH back to the handler. Back sets forceExit,
 * which both the worker and the handler check so the menu stays closed. The static helpers show a
 * poll dialog from the Data fields and record the answer under the poll ID in the default
 * preferences.
 */
package com.brarobex.android.agria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

public class Splash extends Activity implements Runnable {

	private static final int MESSAGE_LOAD_DATA = 1;
	private static final int MESSAGE_EXIT_TOAST = 2;
	private static final int MESSAGE_EXIT_SPLASH = 3;
	/**
	 * Minimum time in milliseconds the splash stays up, counting the load.
	 */
	private static final int SPLASH_TIME = 3 * 1000;
	
	/**
	 * Cleared on every resume and set by Back; the worker thread, the handler and onStop all read
	 * it.
	 */
	private boolean forceExit;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_LOAD_DATA: {
				// Load data in another thread
				Thread thread = new Thread(Splash.this);
				thread.start();
				break;
			}
			case MESSAGE_EXIT_TOAST: {
				// Shows the text carried in msg.obj, then closes the splash.
				Toast.makeText(Splash.this, (String) msg.obj, 2 * 1000).show();
				finish();
				break;
			}
			case MESSAGE_EXIT_SPLASH: {
				// Back or Home during the padding delay has left the splash: the menu stays closed
				if (forceExit || isFinishing())
					break;
				Intent intent = new Intent(Splash.this, TabbedMenu.class);
				startActivity(intent);
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}
	};


	static final String TAG = "Splash";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Restore language settings
		LanguageActivity.restoreLanguage(this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	}



	@Override
	protected void onResume() {
		super.onResume();
			
		forceExit = false;
		
		// Posted on every resume, not only at creation, so the data load repeats whenever the
		// splash returns to the front.
		Message msg = Message.obtain(handler, MESSAGE_LOAD_DATA, null);
		msg.sendToTarget();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			forceExit = true;
			return false;
		}
		// continue default key handling
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Once the menu covers the splash, forceExit is still false, so the splash finishes and
		// Back from the menu does not return to it.
		if (!forceExit) {
			finish();
		}
	}

	@Override
	public void run() {
		try {
			// Start time
			long loadStartTime = System.currentTimeMillis();
			// Load data from URL
			Data.load(this, getString(R.string.news_url), getString(R.string.news_url_cache));
			// Calculate time spent loading data
			long loadTime = System.currentTimeMillis() - loadStartTime;

			// Pads the load time up to SPLASH_TIME. A 1200 ms load gives an 1800 ms delay, and a
			// 5000 ms load gives 0.
			long paddingDelay = 0;
			if (loadTime < SPLASH_TIME) {
				paddingDelay = SPLASH_TIME - loadTime;
			}

			if (forceExit) {
				// Back was pressed while loading -> close the splash
				Log.e(TAG, "forceExit");
				finish();
			} else {
				Message msg = Message.obtain(handler, MESSAGE_EXIT_SPLASH, null);
				handler.sendMessageDelayed(msg, paddingDelay);
			}
		} catch (Throwable e) {
			// A failed load is only logged and no exit message is sent, so the menu is not opened.
			Log.e(TAG, "onResume", e);
		}
	}





	
	/**
	 * Check and prompt for poll ...
	 * 
	 */
	public static void checkPoll(final Context context) {

		System.out.println("AGRIA: Check poll");

		// Make sure necessary data exists
		if (Data.pollID != null && Data.pollSrc != null && (Data.pollHeader != null || Data.pollBody != null)) {
			
			// Show poll if the user has not voted yet
			if(!PreferenceManager.getDefaultSharedPreferences(context).contains(Data.pollID)){
				
				// Create listener for poll
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						// Positive opens the poll link and records true; any other button records
						// false.
						if (whichButton == DialogInterface.BUTTON_POSITIVE) {
							System.out.println("AGRIA: Answer poll!");
							// Send user to poll
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(Data.pollSrc));
							context.startActivity(i);
							dismissPoll(context, true);

						} else {
							System.out.println("AGRIA: Dismiss poll!");
							dismissPoll(context, false);
						}

						dialog.dismiss();

					}

				};
				// And let's show the dialogue
				getConfirmDialog(context, listener, Data.pollHeader, Data.pollBody, Data.pollYes, Data.pollNo, null,
						false);

			}		

		}
	}
	
	/**
	 * checkPoll only tests whether the key exists, so either stored value stops further prompts
	 * for this poll.
	 */
	public static void dismissPoll(final Context context, boolean vote){
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
		settings.putBoolean(Data.pollID, vote);
		settings.commit();
	}

	/**
	 * Show generic dialog
	 * 
	 */
	public static Dialog getConfirmDialog(Context context, DialogInterface.OnClickListener listener, String title, String message,
			String positive, String negative, String neutral, boolean canBeDismissed) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (title != null) {
			builder.setTitle(title);
		}

		if (message != null) {
			builder.setMessage(message);			
		}

		if (positive != null) {
			builder.setPositiveButton(positive, listener);
		}

		if (negative != null) {
			builder.setNegativeButton(negative, listener);
		}

		if (neutral != null) {
			builder.setNeutralButton(neutral, listener);
		}

		// checkPoll passes false, so Back cannot cancel the poll and the user must press a button.
		builder.setCancelable(canBeDismissed);
		
		AlertDialog dialog = builder.create();

		// The dialog is already showing when it is returned; the caller keeps it only to dismiss
		// it later.
		dialog.show();

		return dialog;
	}
	
	
}

/*
 * Keeps named integer counters in a static Hashtable, saves them to a private app file, and posts
 * them to a stats server on a background thread. incrementStatistic loads the file on first use,
 * adds to a counter and normally saves at once. sendStats records the device id and starts a
 * thread whose run saves the counters and then calls doSendStats, which hands them to postData to
 * encode and POST. The statsSaved and statsSent flags record changes since the last save or send.
 */
package com.brarobex.android.util;

import android.content.Context;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Statistics implements Runnable {
	/**
	 * Both flags start true; incrementStatistic clears them, saveStats sets statsSaved again, and
	 * doSendStats sets statsSent.
	 */
	private static boolean statsSent = true;
	private static boolean statsSaved = true;
	public static Context mContext;

	private static final String appStatsURL  = "http://stats.example/postform";
	private static final String appName = "demo_android";
	public static String userId="uniqueid";

	private static final byte DATA_TYPE_STRING = 0;
	private static final byte DATA_TYPE_INTEGER = 1;
	private static final byte DATA_TYPE_DATA = 2;

	public static Hashtable<String, Object> stats;

	/**
	 * File layout, shared by saveStats and loadStats: an int count, then for each counter a UTF
	 * key and an int value.
	 */
	private static final String STAT_FILE = "AGRIAStat.dat";

	public static final String STAT_APP_STARTS              = "app_starts";
	public static final String STAT_APP_TIME                = "app_time";
	public static final String STAT_TAB1_OPEN               = "tab1_open";
	public static final String STAT_TAB2_OPEN               = "tab2_open";
	public static final String STAT_TAB3_OPEN               = "tab3_open";
	public static final String STAT_TAB4_OPEN               = "tab4_open";
	public static final String STAT_TAB5_OPEN               = "tab5_open";
	public static final String STAT_NEWS_ENTRY_VIEWED       = "news_entry_viewed";
	public static final String STAT_GUIDE_ENTRY_VIEWED      = "guide_entry_viewed";
	public static final String STAT_CALLED_KUNDCENTER       = "called_kundcenter";
	public static final String STAT_NAME_LIST_VIEWED        = "name_list_viewed";
	public static final String STAT_NAME_TOPLIST_VIEWED     = "name_toplist_viewed";
	public static final String STAT_CONTACT_FORM_SUBMITTED  = "contact_form_submitted";



	/**
	 * Dropping the map makes sendStats a no-op and makes the next incrementStatistic reload the
	 * counters from the file.
	 */
	public static void unload()
	{
		if (stats != null)
		{
			synchronized(stats)
			{
				stats = null;
			}
		}
	}

	/**
	 * Encodes the pairs, POSTs them with the Apache client, and returns the encoded bytes whether
	 * or not the POST succeeds; it returns null only if encoding throws.
	 */
	private static byte[] postData(boolean binary, boolean returnData, boolean retry, String url, String function, Vector key, Vector value)
	{
		System.out.println("STAT: postData"+" "+url+" "+function+"userid: "+userId);
		byte[] data = null;        
		DataOutputStream outStream;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			outStream = new DataOutputStream(bout);

			if (binary) {
				// Binary layout: a magic int; userId, appName and function as UTF strings; the
				// pair count; then for each non-null value its UTF key, a type tag and the
				// payload.
				outStream.writeInt(0x84AFE8CD); // magic number
				outStream.writeUTF(userId);
				outStream.writeUTF(appName);
				outStream.writeUTF(function);
				outStream.writeInt(key.size());
				synchronized(stats)
				{
					for (int i = 0; i < key.size(); i++) {
						String k = (String)key.elementAt(i);
						Object v = value.elementAt(i);
						if (v != null)
						{
							outStream.writeUTF(k);
							if (v instanceof String) {
								outStream.writeByte(DATA_TYPE_STRING);
								outStream.writeUTF((String) v);
							} else if (v instanceof Integer) {
								outStream.writeByte(DATA_TYPE_INTEGER);
								outStream.writeInt(((Integer) v).intValue());
							} else if (v instanceof byte[]) {
								outStream.writeByte(DATA_TYPE_DATA);
								byte[] d = (byte[]) v;
								outStream.writeInt(d.length);
								outStream.write(d);
							}
						}
					}
				}
			} else {
				// The text form keeps only String values, written as key=value pairs joined by
				// '&'; each encoded part is written with writeUTF, so it carries a two-byte length
				// prefix.
				boolean first = true;
				synchronized(stats)
				{
					for (int i = 0; i < key.size(); i++)
					{
						String k = (String) key.elementAt(i);
						Object v = value.elementAt(i);
						if (v != null && v instanceof String) {
							if (!first) {
								outStream.write('&');
							}
							first = false;
							outStream.writeUTF(URLEncoder.encode(k, "utf-8"));
							outStream.write('=');
							outStream.writeUTF(URLEncoder.encode((String) v, "utf-8"));
						}
					}
				}
			}
			outStream.flush();
			data = bout.toByteArray();
		} catch (Exception e)
		{
			System.out.println("STAT: Exception posting");
			return data;
		}
		
		try
		{
			outStream.close();
			HttpClient client = new DefaultHttpClient();
			HttpPost httpMethod = new HttpPost(url);
			httpMethod.setEntity(new ByteArrayEntity(data));
			// The status code is read but does not change the return value.
			org.apache.http.HttpResponse hres = client.execute(httpMethod);
			if (hres != null) {
				hres.getStatusLine().getStatusCode();
			}
		} 
		catch (Exception e)
		{
			System.out.println("STAT: Exception posting");
			return data;
			
		}

		return data;
	}

	/**
	 * A missing or short file is caught and logged, leaving whatever counters were read before the
	 * error.
	 */
	private static void loadStats(Context context) {
		stats = new Hashtable<String, Object>();
		synchronized (stats) {

			FileInputStream fis = null;
			try {
				fis = context.openFileInput(STAT_FILE);
				DataInputStream inStream = new DataInputStream(fis);

				int count = inStream.readInt();
				for (int i = 0; i < count; i++) {
					String key = inStream.readUTF();
					int value = inStream.readInt();
					stats.put(key, new Integer(value));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally
			{
				try
				{
					fis.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public static void incrementStatistic(Context context, String key, int increment) {
		incrementStatistic(context, key, increment, true);
	}

	/**
	 * Example: if app_starts holds 4, an increment of 1 stores 5, and an absent key starts from 0.
	 * Passing false for saveStats defers the write to a later saveStats call.
	 */
	public static synchronized void incrementStatistic(Context context, String key, int increment, boolean saveStats) {
		System.out.println("STAT: Increment statistics: "+key+", "+increment);
		if (stats == null) {
			loadStats(context);
		}
		synchronized (stats) {
			int value = 0;
			Integer i = (Integer) stats.get(key);
			if (i != null) {
				value += i.intValue();
			}
			value += increment;
			stats.put(key, new Integer(value));
			statsSent = false;

			statsSaved = false;
			if (saveStats)
				saveStats(context);
		}
	}

	private static void doSendStats(Context context)
	{
		if (appStatsURL == null || stats == null)
		{
			return;
		}
		// Saves first, so the file is current even if the POST fails.
		saveStats(context);
		Enumeration<String> en = stats.keys();
		Vector<String> key = new Vector<String>();
		Vector<Object> value = new Vector<Object>();
		synchronized (stats) {
			while (en.hasMoreElements()) {
				String k = en.nextElement();
				int v = (Integer) stats.get(k);
				key.addElement(k);
				value.addElement(new Integer(v));
			}
		}
		// statsSent is cleared again only when postData returns null, which happens when encoding
		// fails, not when the POST fails.
		statsSent = true;
		if (postData(true, false, false, appStatsURL, "stats", key, value) == null)
			statsSent = false;
	}
	public static void sendStats(Context context)
	{
		if (stats == null) return;
		mContext = context;
		// ANDROID_ID becomes the userId written into every payload, with a fixed fallback when it
		// is null.
		userId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID); 
		if ( userId==null)
		{
			userId="android_emulator";
		}
		Thread t = new Thread(new Statistics());
		t.start();
	}

	/**
	 * Runs on the thread started by sendStats; the second save inside doSendStats writes nothing
	 * unless a counter changed in between.
	 */
	public void run() {
		saveStats(mContext);
		doSendStats(mContext);
		mContext = null;
	}

	/**
	 * This writes only when something changed. The whole file is rewritten in private mode.
	 */
	public static void saveStats(Context context) {
		if (stats != null && !statsSaved) {
			synchronized (stats) {
				FileOutputStream fos = null;
				try {
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					DataOutputStream outStream = new DataOutputStream(bout);
					Enumeration<String> en = stats.keys();
					outStream.writeInt(stats.size());
					while (en.hasMoreElements()) {
						String key = en.nextElement();
						int i = (Integer) stats.get(key);
						outStream.writeUTF(key);
						outStream.writeInt(i);
					}
					outStream.flush();
					byte[] data = bout.toByteArray();
					outStream.close();
					bout.close();
					// The bytes are built in memory first, so the file is opened and truncated
					// only after encoding succeeds.
					fos = context.openFileOutput(STAT_FILE, Context.MODE_PRIVATE);
					fos.write(data);
				} catch (Exception e) {
                    System.out.println("STAT: Exception saving stats");
					e.printStackTrace();
				} finally {
					try
					{
						fos.close();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// Set after every attempt, so a failed write is not retried until a counter
				// changes again.
				statsSaved = true;
			}
		}
	}
}

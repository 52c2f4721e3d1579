/*
 * Shows news categories as a menu bar of buttons built from Data.news_cats. Each button selects a
 * feed from Data.news_feed into news, or the video list when the category is named video, and two
 * list adapters render the rows. Tapping a news row shows a loading page at once, while a
 * background thread fetches the article page from a content server and posts it to the web view on
 * the UI thread. That thread and clickNews coordinate through article_load_idx and
 * article_load_thread under this object's lock, so only one loader runs and it reloads when the
 * selection changes. Tapping a video row opens its link through an intent, and the back button or
 * back key hides the article frame.
 */
package com.brarobex.android.agria;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brarobex.android.util.Statistics;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

public class News extends Activity implements Runnable
{
	private static final String TAG = "News";

	/**
	 * The loading message is placed between these two halves to form a complete XHTML page.
	 */
	private static final String HTML_LOADING1 = "<?xml version = '1.0' encoding = 'UTF-8'?><!DOCTYPE html PUBLIC " +
			"\"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\">" +
			"<html xmlns=\"http://www.w3.org/1999/xhtml\"><head></head><body>";
	private static final String HTML_LOADING2 = "</body></html>";
	private View webframe = null;
	private VideoView video = null;
	private ListView listview = null;
	private WebView webview = null;
	private BaseAdapter adapter_news = null;
	private BaseAdapter adapter_video = null;
	private TextView toptext = null;
	private TextView topback = null;
	/**
	 * Index of the selected menu button; it starts at 0 to match the first button, which onCreate
	 * selects.
	 */
	private int currentId = 0;
	private View menuCurrent;
	private Vector<Data.News> news;
	/**
	 * Reassigned in every onCreate and passed to Data.loadImage for the row images.
	 */
	private static Handler handler;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);
	
		handler = new Handler();
		
		webframe = findViewById(R.id.webframe);
		video = (VideoView)findViewById(R.id.video);
		listview = (ListView)findViewById(R.id.listview);
		webview = (WebView)findViewById(R.id.webview);
		webview.setVerticalScrollbarOverlay(true);

		adapter_news = new MyNewsListAdapter();
		adapter_video = new MyVideoListAdapter();
		listview.setAdapter(adapter_news);
		
		LinearLayout lin = (LinearLayout)findViewById(R.id.menubar);
		LayoutInflater inflater = getLayoutInflater();
		
		/*
		 * If news_cats is null, the menu bar is skipped.
		 */
		 View first = null;
		
		if (Data.news_cats != null) {
			int cnt = Data.news_cats.size();	
			for (int i = 0; i < cnt; i++) {
				TextView item;
				
				// The first button gets the left style, the last gets the right style and the rest
				// get the middle style; with a single category only the i == 0 branch runs, so it
				// is left-styled.
				if (i == 0) {
					item = (TextView) inflater.inflate(R.layout.menu_btn_left, lin, false);
					first = item;
				} else if (i == cnt - 1 ) {
					item = (TextView) inflater.inflate(R.layout.menu_btn_right, lin, false);
				} else {
					item = (TextView) inflater.inflate(R.layout.menu_btn_mid, lin, false);
				}
			
				// The id doubles as the index into Data.news_cats and Data.news_feed that
				// clickMenu uses.
				item.setId(i);
				item.setText(Data.news_cats.elementAt(i));
				lin.addView(item);
			}
			
			// do the initial setup of the page
			if (menuCurrent == null) {
				// Starts on the first category and its feed, consistent with currentId = 0.
				menuCurrent = first;
				menuCurrent.setSelected(true);
				news = Data.news_feed.elementAt(0);
			}
		}
		
		toptext = (TextView)findViewById(R.id.toptext);
		topback = (TextView)findViewById(R.id.topback);
		toptext.setText(R.string.news_header);
		
		Util.updateTopBarBackButton(getApplicationContext(), toptext, topback,
			"");
	}

	public void clickMenu(View v)
	{
		int id = v.getId();
		// A repeated tap on the current category does nothing.
		if(id != currentId) {
			menuCurrent.setSelected(false);
			v.setSelected(true);
			menuCurrent = v;
			
			// The video list is chosen by comparing the category name in lower case, so "Video"
			// also matches, and its rows come from Data.videos rather than from news_feed.
			if(Data.news_cats.elementAt(id).toLowerCase().equals("video")) {
				adapter_video.notifyDataSetChanged();
				listview.setAdapter(adapter_video);
			} else {
				news = Data.news_feed.elementAt(id);
				listview.setAdapter(adapter_news);
				adapter_news.notifyDataSetChanged();
			}

			listview.scrollTo(0, 0);
			currentId = id;
		}
	}
	
	/**
	 * article_load_thread is non-null while a loader runs. article_load_idx is the most recently
	 * tapped row, written by clickNews and read by the loader.
	 */
	private Thread article_load_thread;
	private int article_load_idx;
	
	@Override
	public void run()
	{
		// Remembers which index this pass loads, so that a later change can be detected.
		int id = article_load_idx;

		while(true) {
			try {
				/*
				 * Fetch the page from the server; on failure the page
				 * is left as it is.
				 */
				Data.News n = news.elementAt(article_load_idx);

				// build URL
				StringBuffer sb = new StringBuffer();
				sb.append("http://content-server.example/agriaapp/news.jsp?");
				sb.append("url=");
				// Each article field is URL-encoded as ISO-8859-1 before it is added to the query.
				sb.append(URLEncoder.encode(n.url, "ISO-8859-1"));
				sb.append("&title=");
				sb.append(URLEncoder.encode(n.title, "ISO-8859-1"));
				sb.append("&header=");
				sb.append(URLEncoder.encode(n.header, "ISO-8859-1"));
				sb.append("&image=");
				sb.append(URLEncoder.encode(n.image, "ISO-8859-1"));
				sb.append("&width=");
				// The screen width goes to the server with the article fields.
				sb.append(Data.getScreenWidth(this));
				String url = sb.toString();
				
				final String html = get(url);
				// A null result from get() goes straight to the web view, on the UI thread; exceptions
				// are swallowed so the loop can still reach the check below.
				runOnUiThread(new Runnable() {
					public void run() {
						webview.loadDataWithBaseURL(null, html, "application/xhtml+xml", "UTF-8", null);
					}
				});
				
			} catch(Exception e) {
			}
			
			// Load again if another article was selected meanwhile
			synchronized (this) {
				// Checked under the same lock clickNews uses, so a new tap either finds the thread
				// cleared and starts another one, or its index is seen here. For example, if row 3
				// is loading and row 5 is tapped, this pass ends with id 3 != 5 and the loop loads
				// row 5.
				if(id == article_load_idx) {
					article_load_thread = null;
					return;
				}
				
				id = article_load_idx;
			}
		}
	}
	
	public void clickNews(View v)
	{
		Statistics.incrementStatistic(this, Statistics.STAT_NEWS_ENTRY_VIEWED, 1);
		
		// The loading page is shown at once, before any network work starts.
		String html = HTML_LOADING1 + getString(R.string.news_loading_page) +HTML_LOADING2;
		webview.loadDataWithBaseURL(null, html, "application/xhtml+xml", "UTF-8", null);
		
		webframe.setVisibility(View.VISIBLE);
		int id = v.getId();
		article_load_idx = id;
		Data.News n = news.elementAt(id);
		topback.setVisibility(View.VISIBLE);
		toptext.setText("");
		Util.updateTopBarBackButton(getApplicationContext(), toptext, topback,
			getString(R.string.news_header));
		
		synchronized(this) {
			// A second tap while a loader runs only changes article_load_idx, which the running
			// thread picks up.
			if(article_load_thread == null) {
				article_load_thread = new Thread(this);
				article_load_thread.start();
			}
		}
	}

    public void clickVideo(View v)
    {
    	int id = v.getId();
    	Data.Youtube vid = Data.videos.elementAt(id);
    	boolean youtube = false;

    	try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(vid.link));
			// Targets a specific player activity. If starting it throws, youtube stays false and
			// the link is opened with a plain ACTION_VIEW intent instead.
			intent.setClassName("com.google.android.youtube", "com.google.android.youtube.PlayerActivity");
			startActivityForResult(intent, 0);
			youtube = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

    	if(!youtube)
   			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vid.link)));
    }

	public void clickBack(View v)
	{
		goBack();
	}

    /**
     * Returns null for a non-200 response, an empty body or any exception. Otherwise it builds the
     * body from characters read by Util.utf8_readChar until it returns a negative value.
     */
    private static String get(String url)
	{
    	String content = null;

    	try {
	        URL urlc = new URL(url);
	        HttpURLConnection urlcon = (HttpURLConnection)urlc.openConnection();
	        urlcon.setRequestMethod("GET");
	        urlcon.setInstanceFollowRedirects(true);
			urlcon.setConnectTimeout(10000); // Should make this configurable
			urlcon.setReadTimeout(10000); // Should make this configurable
			if (urlcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = urlcon.getInputStream();
				StringBuffer sb = new StringBuffer();
				
				int c;
				while(true) {
					c = Util.utf8_readChar(is);
					if(c < 0)
						break;
					sb.append((char)c);
				}
				
				// An empty body yields null rather than an empty string.
				if(sb.length() > 0)
					content = sb.toString();

				is.close();
			}
    	} catch(Exception e) {
    		Log.e(TAG, Data.class.getName() + " : get() : " + e.getClass().getName() + " : " + e.getMessage());
    	}
    	
    	return content;
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;

		do {
			// Back is consumed only while the article frame or the video is visible.
			if(keyCode != KeyEvent.KEYCODE_BACK || !(webframe.getVisibility() == View.VISIBLE || video.getVisibility() == View.VISIBLE))
				break;
			
			goBack();
			ret = true;
		} while(false);
		
		return ret;
    }
	
	private void goBack()
	{
		// Hides both overlays whichever one is showing.
		webframe.setVisibility(View.GONE);
		video.setVisibility(View.GONE);
		topback.setVisibility(View.GONE);
		toptext.setText(R.string.news_header);
		Util.updateTopBarBackButton(getApplicationContext(), toptext, topback,
			"");
	}
	
	private class MyNewsListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			int count = 0;
			
			// While no category has set news, the list is empty.
			if(news != null)
				count = news.size();
				
			return count;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Data.News n = news.elementAt(position);
			View view;
			
			if (n == null) {
				view = null;
			} else {
				if (convertView != null) {
					view = convertView;
				} else {
					view = View.inflate(listview.getContext(), R.layout.news_list_item, null);
				}
				
				// The position id is what clickNews reads back as the index into news.
				view.setId(position);
				
				ImageView img;
				img = (ImageView) view.findViewById(R.id.image);
				// The old image is cleared first so that a reused row does not show another
				// article's picture while the new one loads.
				img.setImageResource(R.drawable.trans);

				// The image size is 80 by 60 dip, converted to pixels for this screen.
				Data.loadImage(handler, img, "http://content-server.example/urlimage/centercrop," +
						Data.getDipPixels(News.this, 80) + "," + Data.getDipPixels(News.this, 60) +
						"/" + n.image);
	
				TextView item;
			
				item = (TextView)view.findViewById(R.id.title);
				item.setText(n.title);
	
				item = (TextView)view.findViewById(R.id.text);
				// The date is shown in bold before the header text.
				item.setText(Html.fromHtml("<b>" + n.date + "</b> " + n.header));
			}

			return view;
		}
	}
	
	private class MyVideoListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			int count = 0;
			
			if(Data.videos != null) {
				count = Data.videos.size();
			}

			return count;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Data.Youtube yt = Data.videos.elementAt(position);
			View view;
			
			if (convertView != null) {
				view = convertView;
			} else {
				view = View.inflate(listview.getContext(), R.layout.news_video_item, null);
			}
			
			// The position id is what clickVideo reads back as the index into Data.videos.
			view.setId(position);
			
			ImageView img;
			img = (ImageView) view.findViewById(R.id.image);
			
			// Clears a reused row's thumbnail before the new one loads.
			img.setImageBitmap(null);
			Data.loadImage(handler, img, "http://content-server.example/urlimage/scale,,"
				+ Data.getDipPixels(News.this, 60) + "/" + yt.image);

			TextView item;
			item = (TextView)view.findViewById(R.id.title);
			item.setText(yt.title);

			item = (TextView)view.findViewById(R.id.text);
			item.setText(yt.updated);

			return view;
		}
	}
}

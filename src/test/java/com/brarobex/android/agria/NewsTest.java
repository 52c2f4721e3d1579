/*
 * Exercises the news tab, opened as tab 2: the category bar, rows with a bold date, thumbnails
 * loaded through an image service into a cache file, the article page in the WebView, and video
 * entries. Loading runs on other threads, so waitFor polls a condition every 20 ms for up to 20 s.
 * It returns quietly on timeout, leaving the next assertion to fail. Results posted to the UI
 * thread appear only after the main looper is idled.
 */
package com.brarobex.android.agria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** News and videos. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest
{
	private static View row(News news, int position)
	{
		ListView list = news.findViewById(R.id.listview);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id)
	{
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		long end = System.nanoTime() + 20_000_000_000L;
		while(!done.getAsBoolean() && System.nanoTime() < end)
			Thread.sleep(20);
	}

	private static int width(ImageView image)
	{
		return ((BitmapDrawable)image.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void categoriesListTheirEntries() throws Exception
	{
		News news = AppRun.tab(2);
		ViewGroup menubar = news.findViewById(R.id.menubar);
		// Four category buttons, with the first selected at start.
		assertEquals(4, menubar.getChildCount());
		assertTrue(menubar.getChildAt(0).isSelected());
		View row = row(news, 0);
		assertEquals("Fästingtider", text(row, R.id.title));
		assertEquals("2012-03-05 Så skyddar du hunden mot fästingar i vår.", text(row, R.id.text));
		Spanned line = (Spanned)((TextView)row.findViewById(R.id.text)).getText();
		// The row text is Spanned, with a bold StyleSpan covering just the date prefix.
		StyleSpan bold = line.getSpans(0, line.length(), StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, bold.getStyle());
		assertEquals("2012-03-05", line.subSequence(line.getSpanStart(bold), line.getSpanEnd(bold)).toString());

		// A category click selects its button, clears the others and swaps the list.
		menubar.getChildAt(1).performClick();
		assertTrue(menubar.getChildAt(1).isSelected());
		assertFalse(menubar.getChildAt(0).isSelected());
		assertEquals(1, ((ListView)news.findViewById(R.id.listview)).getAdapter().getCount());
		assertEquals("Innekatten", text(row(news, 0), R.id.title));
	}

	@Test
	public void thumbnailComesThroughTheImageServiceAndThenFromTheCache() throws Exception
	{
		News news = AppRun.tab(2);
		// The thumbnail URL wraps the image's own URL in the service path with centercrop,80,60.
		String url = "http://content-server.example/urlimage/centercrop,80,60/http://content-server.example/images/news2.png";
		// The cache file is named by the URL's hashCode read as unsigned 32 bits in hex, so a
		// hashCode of -1 gives "ffffffff" rather than "-1".
		File cached = new File(news.getCacheDir(), Long.toString(url.hashCode() & 0xFFFFFFFFL, 16));
		ListView list = news.findViewById(R.id.listview);
		// getChildAt takes the row already laid out on screen, so its ImageView is the one the
		// loader fills.
		ImageView image = list.getChildAt(1).findViewById(R.id.image); // laid out with the screen
		waitFor(cached::exists);
		waitFor(() -> { shadowOf(Looper.getMainLooper()).idle(); return width(image) == 80; });
		assertEquals(60, ((BitmapDrawable)image.getDrawable()).getBitmap().getHeight());

		// A fresh view for the same row finds the cached file and gets the bitmap at once, without
		// a wait.
		ImageView again = row(news, 1).findViewById(R.id.image);
		assertEquals("served from the cache file at once", 80, width(again));

		ImageView scaled = new ImageView(news);
		// Loading directly at 40×30 keeps the aspect ratio: 200×120 scales by min(40/200, 30/120)
		// = 0.2 to 40×24.
		Data.loadImage(new Handler(Looper.getMainLooper()), scaled, "http://content-server.example/images/news1.png", true, 40, 30, true);
		waitFor(() -> { shadowOf(Looper.getMainLooper()).idle(); return scaled.getDrawable() != null; });
		assertEquals("200x120 scaled into 40x30", 40, width(scaled));
		assertEquals(24, ((BitmapDrawable)scaled.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void entryOpensTheArticlePageAndBackClosesIt() throws Exception
	{
		News news = AppRun.tab(2);
		WebView web = news.findViewById(R.id.webview);
		// The & in this URL checks that the page link escapes it as &amp;.
		Data.news_feed.get(0).get(0).url = "http://content-server.example/artiklar/fasting?del=2&sida=1";
		news.clickNews(row(news, 0));
		// clickNews first loads a page with the loading text and shows the web frame.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(news.getString(R.string.news_loading_page)));
		assertEquals(View.VISIBLE, news.findViewById(R.id.webframe).getVisibility());
		Field loader = News.class.getDeclaredField("article_load_thread");
		loader.setAccessible(true);
		// article_load_thread goes null once the loader is done. Its page is posted to the UI
		// thread, so it shows only after idling.
		waitFor(() -> { try { return loader.get(news) == null; } catch(IllegalAccessException e) { throw new AssertionError(e); } });
		assertFalse("the page reaches the web view on the UI thread", shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>"));
		shadowOf(Looper.getMainLooper()).idle();
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<h1>Fästingtider</h1>"));
		assertTrue(page, page.contains("<p>Så skyddar du hunden mot fästingar i vår.</p>"));
		// The image is sized to Data.getScreenWidth.
		assertTrue(page, page.contains("<img src=\"http://content-server.example/images/news1.png\" width=\"" + Data.getScreenWidth(news) + "\"/>"));
		assertTrue(page, page.contains("href=\"http://content-server.example/artiklar/fasting?del=2&amp;sida=1\""));

		// onKeyDown returns false for keys other than Back. Back closes the frame and returns
		// true, and once the frame is closed Back returns false.
		assertFalse("another key leaves the article open", news.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(View.VISIBLE, news.findViewById(R.id.webframe).getVisibility());
		assertTrue(news.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, news.findViewById(R.id.webframe).getVisibility());
		assertFalse("Back is left to the system once closed", news.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void videoCategoryListsVideosAndATapStartsThePlayer() throws Exception
	{
		News news = AppRun.tab(2);
		((ViewGroup)news.findViewById(R.id.menubar)).getChildAt(3).performClick();
		assertEquals(2, ((ListView)news.findViewById(R.id.listview)).getAdapter().getCount());
		View row = row(news, 0);
		assertEquals("Första hjälpen för hund", text(row, R.id.title));
		assertEquals("2012-03-05 11:20", text(row, R.id.text));
		// clickVideo starts an ACTION_VIEW on the video's page URL.
		news.clickVideo(row);
		Intent play = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("http://www.youtube.com/watch?v=forstahjalpen", play.getDataString());
	}
}

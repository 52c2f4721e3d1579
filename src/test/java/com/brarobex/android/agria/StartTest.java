/*
 * Checks the app from launch to the tab menu, together with the data loading and statistics it
 * depends on. Most tests drive activities through AppRun and step the paused main looper by hand
 * with idle or idleFor. Network work is answered by the Stubs servers, and statistics uploads are
 * read back from Stubs.stats. Waits that depend on background work poll real time in 20 ms steps
 * for up to 30 seconds.
 */
package com.brarobex.android.agria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TabHost;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.brarobex.android.util.Statistics;

import stubs.Stubs;

/** The start, tab menu, poll and statistics, and the loading they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/**
	 * One Back key-down event shared by every test that presses Back.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test
	public void splashLoadsDataThenOpensTabbedMenuWithFiveTabs() throws Exception
	{
		ActivityController<TabbedMenu> menu = AppRun.start();
		assertTrue(Data.dataLoaded());
		TabHost host = menu.get().getTabHost();
		// Tags and screen classes are paired by index, so both arrays must stay in tab order.
		String[] tags = {"djurguiden", "sokvet", "news", "names", "contact"};
		Class<?>[] screens = {Djurguiden.class, SearchVet.class, News.class, Names.class, Contact.class};
		for(int i = 0; i < tags.length; i++)
			assertEquals(screens[i].getName(), shadowOf(shadowOf(host).getSpecByTag(tags[i])).getContentAsIntent().getComponent().getClassName());
		assertTrue(AppRun.currentTab(menu.get()).get() instanceof Djurguiden);
	}

	@Test
	public void backWhileLoadingKeepsTheMenuFromOpening() throws Exception
	{
		ActivityController<Splash> splash = AppRun.launcher().create().start();
		// Back reaches the splash right after onResume has queued the load
		new Handler(Looper.getMainLooper()).post(() -> splash.get().onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		splash.resume();
		// The loader runs off the main thread, so the loop sleeps in real time and runs queued
		// main-looper tasks until the splash finishes or 30 seconds pass.
		long end = System.nanoTime() + 30_000_000_000L;
		while(!splash.get().isFinishing() && System.nanoTime() < end)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Running three more seconds of looper time lets any delayed opening of the menu fire, so
		// the null check below shows that it was really cancelled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.get().isFinishing());
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	/** Waits until the loader has queued the delayed opening of the menu. */
	private static void waitForTheMenuToBeQueued() throws InterruptedException
	{
		long end = System.nanoTime() + 30_000_000_000L;
		// A zero next-task time means nothing is scheduled on the main looper yet. The loop
		// returns quietly after 30 seconds even if nothing was scheduled.
		while(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero() && System.nanoTime() < end)
			Thread.sleep(20);
	}

	@Test
	public void backOrHomeDuringThePaddingDelayKeepsTheMenuClosed() throws Exception
	{
		ActivityController<Splash> back = AppRun.launch();
		waitForTheMenuToBeQueued();
		back.get().onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(back.get()).getNextStartedActivity());

		ActivityController<Splash> home = AppRun.launch();
		waitForTheMenuToBeQueued();
		// Pausing and stopping the activity is how leaving with Home shows up to it.
		home.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(home.get()).getNextStartedActivity());
	}

	@Test
	public void tabBarSwitchesTabsAndTwoBacksWithinThreeSecondsExit() throws Exception
	{
		TabbedMenu menu = AppRun.start().get();
		menu.findViewById(R.id.tab2).performClick();
		assertEquals(2, menu.getTabHost().getCurrentTab());
		assertTrue(menu.findViewById(R.id.tab2).isSelected());
		assertFalse(menu.findViewById(R.id.tab0).isSelected());
		assertTrue(AppRun.currentTab(menu).get() instanceof News);

		assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		assertEquals(menu.getString(R.string.toast_press_again_to_exit), ShadowToast.getTextOfLatestToast());
		// This is real time, not looper time. Sleeping 3.1 s lets the first press's three-second
		// window run out, so the next Back is treated as a first press again and only the one
		// after it finishes.
		Thread.sleep(3100);
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertFalse("a Back after 3 s only warns again", menu.isFinishing());
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void pollShowsOnceAndStoresTheChoice() throws Exception
	{
		TabbedMenu menu = AppRun.start().get();
		AlertDialog poll = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Vill du svara på några frågor om appen?", shadowOf(poll).getMessage().toString());
		poll.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper executes what the button click posted before the started intent
		// and the preference are checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://content-server.example/agriaapp/poll", open.getDataString());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(menu).getBoolean("poll-2012-03", false));

		Splash.checkPoll(menu);
		// checkPoll shows no new dialog once the preference is stored, so the latest dialog is
		// still the first one.
		assertSame("shown once", poll, ShadowAlertDialog.getLatestAlertDialog());

		PreferenceManager.getDefaultSharedPreferences(menu).edit().clear().commit();
		Splash.checkPoll(menu);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(menu).getNextStartedActivity());
		// The default here is true, so this assertion holds only if answering No actually wrote
		// false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(menu).getBoolean("poll-2012-03", true));
	}

	/** The first upload the stand-in has decoded that holds the counter. */
	private static Map<String, Object> upload(String counter) throws InterruptedException
	{
		long end = System.nanoTime() + 30_000_000_000L;
		while(System.nanoTime() < end)
		{
			// Iterating a synchronized list needs its lock held, because server threads add
			// uploads while this loop reads.
			synchronized(Stubs.stats)
			{
				for(Map<String, Object> got : Stubs.stats)
					if(got.containsKey(counter))
						return got;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no upload with " + counter);
	}

	@Test
	public void menuCountsTheStartAndUploadsTheCounters() throws Exception
	{
		// Clearing the list first keeps uploads from earlier tests from satisfying the lookup.
		Stubs.stats.clear();
		AppRun.start();
		Map<String, Object> got = upload("app_starts");
		assertEquals("demo_android", got.get("appName"));
		assertEquals("stats", got.get("function"));
		assertTrue((Integer)got.get("app_starts") >= 1);
	}

	@Test
	public void countersAreKeptInTheAppFileAcrossAReload() throws Exception
	{
		Stubs.start();
		Stubs.stats.clear();
		Context context = RuntimeEnvironment.getApplication();
		// unload before each increment makes Statistics reload its counters. The sent value
		// reaches 2 + 1 = 3 only if the first count survived in the app's file.
		Statistics.unload();
		Statistics.incrementStatistic(context, Statistics.STAT_GUIDE_ENTRY_VIEWED, 2);
		Statistics.unload();
		Statistics.incrementStatistic(context, Statistics.STAT_GUIDE_ENTRY_VIEWED, 1);
		Statistics.sendStats(context);
		assertEquals(3, upload(Statistics.STAT_GUIDE_ENTRY_VIEWED).get(Statistics.STAT_GUIDE_ENTRY_VIEWED));
	}

	@Test
	public void loadParsesNewsPollAndVideos() throws Exception
	{
		Stubs.start();
		Context context = RuntimeEnvironment.getApplication();
		// parse.xml is the cache file name. The second load below reuses it with a URL the server
		// has no handler for.
		Data.load(context, context.getString(R.string.news_url), "parse.xml");
		assertEquals("[Hund, Katt, Häst, Video]", Data.news_cats.toString());
		assertEquals(3, Data.news_feed.size());
		Data.News first = Data.news_feed.get(0).get(0);
		assertEquals("2012-03-05", first.date);
		assertEquals("Fästingtider", first.title);
		assertEquals("Så skyddar du hunden mot fästingar i vår.", first.header);
		assertEquals("http://content-server.example/images/news1.png", first.image);
		assertEquals("http://content-server.example/artiklar/fasting", first.url);
		assertEquals("2012-02-20", Data.news_feed.get(0).get(1).date);
		assertEquals("Tyck till om appen", Data.pollHeader);
		assertEquals("Ja", Data.pollYes);
		assertEquals("Nej", Data.pollNo);

		assertEquals(2, Data.videos.size());
		Data.Youtube video = Data.videos.get(0);
		assertEquals("Första hjälpen för hund", video.title);
		assertEquals("2012-03-05 11:20", video.updated);
		assertEquals("http://www.youtube.com/watch?v=forstahjalpen", video.link);
		assertEquals("http://content-server.example/images/video1.png", video.image);

		Data.load(context, "http://content-server.example/agriaapp/missing.xml", "parse.xml");
		assertFalse("the cached feed serves within the hour", Data.news_failed);
		assertEquals("Fästingtider", Data.news_feed.get(0).get(0).title);
	}

	@Test
	public void feedBrokenOffMidDownloadIsNotKeptAsCache() throws Exception
	{
		Stubs.start();
		// Port 0 picks a free port on loopback, and a backlog of 1 is enough for the single
		// request.
		try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			new Thread(() -> {
				try(Socket socket = server.accept())
				{
					socket.getInputStream().read(new byte[4096]);
					// The header promises 100000 bytes, but only a fragment of the feed follows,
					// so the reader sees the stream end early.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n<news><category name=\"Hund\">".getBytes());
					socket.getOutputStream().flush();
					Thread.sleep(200);
					socket.setSoLinger(true, 0); // the connection breaks off
				}
				catch(Exception e) {}
			}).start();
			Context context = RuntimeEnvironment.getApplication();
			Data.load(context, "http://content-server.example:" + server.getLocalPort() + "/agriaapp/news.xml", "broken.xml");
			assertTrue(Data.news_failed);
			assertFalse(new File(context.getCacheDir(), "broken.xml").exists());
		}
	}

	@Test
	public void feedThatCannotBeFetchedStillLoadsGuideAndNames() throws Exception
	{
		Stubs.start();
		// Clearing these first means the assertions prove that load filled them again even though
		// the feed failed.
		Data.data_dog = null;
		Data.names_cat = null;
		Data.load(RuntimeEnvironment.getApplication(), "http://content-server.example/agriaapp/missing.xml", "missing.xml");
		assertTrue(Data.news_failed);
		assertTrue(Data.dataLoaded());
		assertEquals("Andningsstopp", Data.data_dog.get(0).title);
		assertNotNull(Data.names_cat);
	}

	@Test
	public void dataOverAnHourOldSendsTheMenuToSplash() throws Exception
	{
		ActivityController<TabbedMenu> menu = AppRun.start();
		Field loadTime = Data.class.getDeclaredField("dataLoadTime");
		loadTime.setAccessible(true);
		// dataLoadTime is private, so reflection sets it 61 minutes back. Pause then resume makes
		// the menu check the data's age again.
		loadTime.setLong(null, System.currentTimeMillis() - 61 * 60 * 1000L); // an hour passes
		menu.pause().resume();
		assertEquals(Splash.class.getName(), shadowOf(menu.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.get().isFinishing());
	}
}

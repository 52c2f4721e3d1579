package com.brarobex.android.agria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Stubs;

/** Runs the app as its launcher does: Splash loads the data from the stand-ins, then TabbedMenu. */
final class AppRun
{
	/** The manifest's launcher: Splash, built with the launcher intent. */
	static ActivityController<Splash> launcher() throws Exception
	{
		// Started before Splash is built, so it is running when the loader thread starts on the
		// first idle.
		Stubs.start();
		Context context = RuntimeEnvironment.getApplication();
		// The activity class is resolved from the manifest's launch intent, so the tests follow
		// the manifest and not a hard-coded class.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<Splash> cls = (Class<Splash>)Class.forName(launcher.getComponent().getClassName());
		return Robolectric.buildActivity(cls, launcher);
	}

	static ActivityController<Splash> launch() throws Exception
	{
		ActivityController<Splash> splash = launcher().setup();
		shadowOf(Looper.getMainLooper()).idle(); // onResume's message starts the loader thread
		return splash;
	}

	static ActivityController<TabbedMenu> start() throws Exception
	{
		return menuAfter(launch());
	}

	/** Follows an intent to Splash (a restart) through the load into TabbedMenu. */
	static ActivityController<TabbedMenu> restart(Intent splashIntent) throws Exception
	{
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, splashIntent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return menuAfter(splash);
	}

	/** Lets the splash time pass until the loader thread has had Splash open TabbedMenu. */
	static ActivityController<TabbedMenu> menuAfter(ActivityController<Splash> splash) throws Exception
	{
		Intent next = null;
		// Capped at 30 s of wall time. Each pass sleeps 20 ms of real time for the loader thread,
		// then moves the main looper 3 s ahead so the splash delay runs out.
		long end = System.nanoTime() + 30_000_000_000L;
		while(next == null && System.nanoTime() < end)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			next = shadowOf(splash.get()).getNextStartedActivity();
		}
		// A timeout and a start of any other activity both fail here, with the intent in the
		// message.
		if(next == null || !next.getComponent().getClassName().equals(TabbedMenu.class.getName()))
			throw new AssertionError("Splash did not open TabbedMenu: " + next);
		return Robolectric.buildActivity(TabbedMenu.class, next).setup();
	}

	/** Starts the app and opens tab 0..4 through the tab bar. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(int index) throws Exception
	{
		TabbedMenu menu = start().get();
		// index must be 0..4; anything else throws ArrayIndexOutOfBoundsException.
		int[] tabs = { R.id.tab0, R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4 };
		menu.findViewById(tabs[index]).performClick();
		// Unchecked: a T that is not the tab's activity fails with ClassCastException at the
		// caller's assignment.
		return (T)currentTab(menu).get();
	}

	/** A list's rows as they read, each shown letter header before its row: "B: Bella, Bamse, ". */
	static String rows(ListView list)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// A null convertView builds a fresh row for each position, so rows never share a
			// recycled view.
			View row = list.getAdapter().getView(i, null, list);
			TextView header = row.findViewById(R.id.header);
			// Only the first row of each letter has a visible header, which gives the "B: Bella,
			// Bamse, " form.
			if(header.getVisibility() == View.VISIBLE)
				sb.append(header.getText()).append(": ");
			sb.append(((TextView)row.findViewById(R.id.text)).getText()).append(", ");
		}
		return sb.toString();
	}

	/** Builds the current tab's activity from its TabSpec intent, as the TabHost would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> currentTab(TabbedMenu menu) throws Exception
	{
		TabHost host = menu.getTabHost();
		Intent intent = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
		Class<T> cls = (Class<T>)Class.forName(intent.getComponent().getClassName());
		// Each call builds a new activity, so two calls give two separate instances.
		return Robolectric.buildActivity(cls, intent).setup();
	}
}

/*
 * Shows the app's main screen as five tabs, each backed by its own activity, but only once Data
 * reports it has finished loading. Until then, control passes to Splash and this activity closes
 * itself, a check made both at creation and on every resume. Taps on the custom tab views with ids
 * tab0 to tab4 go through clickTab, which keeps currentTab pointing at the one highlighted view.
 * Back presses are intercepted so the app exits only on a second press within three seconds. App
 * starts are counted at creation, and statistics are sent at creation and destruction.
 */
package com.brarobex.android.agria;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.brarobex.android.util.Statistics;

public class TabbedMenu extends TabActivity {

	private TabHost tabHost;

	static final String TAG = "TabbedMenu";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Applied before the layout and any strings below are loaded.
		LanguageActivity.restoreLanguage(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbedmenu);

		// Counted and sent even on the path that immediately forwards to Splash.
		Statistics.incrementStatistic(this, Statistics.STAT_APP_STARTS, 1);
		Statistics.sendStats(this);

		if (!Data.dataLoaded()) {
			Intent splash = new Intent(getApplicationContext(), Splash.class);
			splash.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(splash);
			// Nothing below runs on this path, so tabHost and currentTab stay null.
			finish();

		} else {

			Resources res = getResources(); // Resource object to get Drawables

			tabHost = getTabHost(); // The activity TabHost

			TabHost.TabSpec spec; // Resusable TabSpec for each tab

			Intent intent; // Reusable Intent for each tab

			// The order of addTab calls fixes the tab indices 0 to 4, which clickTab maps from the
			// view ids tab0 to tab4.
			intent = new Intent().setClass(this, Djurguiden.class);
			spec = tabHost
					.newTabSpec("djurguiden")
					.setIndicator(getString(R.string.tab_guide),
							res.getDrawable(R.drawable.selector_ic_tab_djurguiden))
							.setContent(intent);
			tabHost.addTab(spec);

			intent = new Intent().setClass(this, SearchVet.class);
			spec = tabHost
					.newTabSpec("sokvet")
					.setIndicator(getString(R.string.tab_searchvet),
							res.getDrawable(R.drawable.selector_ic_tab_sokvet))
							.setContent(intent);
			tabHost.addTab(spec);

			intent = new Intent().setClass(this, News.class);
			spec = tabHost
					.newTabSpec("news")
					.setIndicator(getString(R.string.tab_news),
							res.getDrawable(R.drawable.selector_ic_tab_news))
							.setContent(intent);
			tabHost.addTab(spec);

			intent = new Intent().setClass(this, Names.class);
			spec = tabHost
					.newTabSpec("names")
					.setIndicator(getString(R.string.tab_nameinspiration),
							res.getDrawable(R.drawable.selector_ic_tab_names))
							.setContent(intent);
			tabHost.addTab(spec);

			intent = new Intent().setClass(this, Contact.class);
			spec = tabHost
					.newTabSpec("contact")
					.setIndicator(getString(R.string.tab_contact),
							res.getDrawable(R.drawable.selector_ic_tab_contact))
							.setContent(intent);
			tabHost.addTab(spec);

			tabHost.setCurrentTab(0);

			// Must be set before any clickTab call, since clickTab deselects the previous view
			// first; tab0 is highlighted to match current tab 0.
			currentTab = findViewById(R.id.tab0);
			currentTab.setSelected(true);

			Splash.checkPoll(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Repeats the onCreate check each time the activity returns to the foreground, so the tabs
		// are not shown while Data reports not loaded.
		if (!Data.dataLoaded()) {
			Intent splash = new Intent(getApplicationContext(), Splash.class);
			splash.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(splash);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Statistics.sendStats(this);
	}

	/**
	 * Moves the selected highlight from the previous view to v, then shows the tab at the index
	 * matching v's id. An id outside tab0 to tab4 still moves the highlight but leaves the shown
	 * tab unchanged.
	 */
	public void clickTab(View v) {
		currentTab.setSelected(false);
		v.setSelected(true);
		currentTab = v;
		switch (v.getId()) {
		case R.id.tab0:
			tabHost.setCurrentTab(0);
			break;

		case R.id.tab1:
			tabHost.setCurrentTab(1);
			break;

		case R.id.tab2:
			tabHost.setCurrentTab(2);
			break;

		case R.id.tab3:
			tabHost.setCurrentTab(3);
			break;

		case R.id.tab4:
			tabHost.setCurrentTab(4);
			break;
		}

	}

	/**
	 * The highlighted tab view; set only in onCreate's loaded branch.
	 */
	private View currentTab = null;

	/**
	 * Absolute time in milliseconds before which a second back press exits.
	 */
	public long timeoutExit = 0;
	/**
	 * True after a back press; any other key clears it.
	 */
	public boolean lastkeyback = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// A second back press within three seconds exits the app
			long t = System.currentTimeMillis();
			// Example: a first press at t=10000 sets timeoutExit to 13000; a second press at 12500
			// finishes, while one at 13500 only rearms the timer and shows the toast again.
			if (lastkeyback && (t < timeoutExit)) {
				finish();
			} else {
				lastkeyback = true;
				timeoutExit = t + 3000L;
				CharSequence text = getResources().getText(
						R.string.toast_press_again_to_exit);
				Toast.makeText(this, text, 2000).show();
			}
			// Back is consumed in both branches, so the default handling never closes the activity
			// on the first press.
			return true;
		}

		// Any other key starts the back-press cycle over.
		lastkeyback = false;

		return super.onKeyDown(keyCode, event);

	}
}

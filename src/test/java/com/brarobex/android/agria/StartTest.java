package com.brarobex.android.agria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J1, J2: the start from the launcher and the tab menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void splashLoadsDataThenOpensTabbedMenuWithFiveTabs() throws Exception
	{
		ActivityController<TabbedMenu> menu = AppRun.start();
		assertTrue(Data.dataLoaded());
		TabHost host = menu.get().getTabHost();
		String[] tags = {"djurguiden", "sokvet", "news", "names", "contact"};
		Class<?>[] screens = {Djurguiden.class, SearchVet.class, News.class, Names.class, Contact.class};
		for(int i = 0; i < tags.length; i++)
			assertEquals(screens[i].getName(), shadowOf(shadowOf(host).getSpecByTag(tags[i])).getContentAsIntent().getComponent().getClassName());
		assertTrue(AppRun.currentTab(menu.get()).get() instanceof Djurguiden);
	}
}

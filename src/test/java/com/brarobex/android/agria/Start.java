/*
 * Walks through the app's screens and records each one. It launches Splash, moves on to
 * TabbedMenu, then clicks each of the five tab buttons in turn. After every step, show lays the
 * activity's window out at 480 by 800, writes it as a PNG under target/screens and prints the
 * texts that the recursive texts walk collects from the visible views.
 */
package com.brarobex.android.agria;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app from the manifest's launcher against the stand-ins, follows Splash
 * into TabbedMenu and each tab, saves a screenshot of each screen under target/screens and prints
 * its visible texts. Run by the README's start command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void run() throws Exception
	{
		ActivityController<Splash> splash = AppRun.launch();
		show("splash", splash.get());
		ActivityController<TabbedMenu> menu = AppRun.menuAfter(splash);
		show("tabbedmenu", menu.get());
		int[] tabs = { R.id.tab0, R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4 };
		for(int i = 0; i < tabs.length; i++)
		{
			// Clicking the tab button switches the tab host, so the activity read next belongs to
			// that tab. The file name joins the index with the class name, for example tab2-News.
			menu.get().findViewById(tabs[i]).performClick();
			Activity tab = AppRun.currentTab(menu.get()).get();
			show("tab" + i + "-" + tab.getClass().getSimpleName(), tab);
		}
	}

	private static void show(String name, Activity activity) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// Exact 480 by 800 specs give every screen the same size whatever the test display is, and
		// layout must follow measure before draw can paint anything.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// mkdirs makes target/screens for the first screen. Its result is not checked, so a
		// directory that cannot be made surfaces as FileOutputStream failing.
		file.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		texts(root, texts);
		System.out.println("SCREEN " + name + " (" + file + "):" + texts);
	}

	private static void texts(View view, StringBuilder out)
	{
		// isShown is false when this view or any ancestor is not visible, so the whole subtree of
		// a hidden view, such as an inactive tab's content, adds no text.
		if(!view.isShown())
			return;
		// Each non-empty text is appended in brackets, in depth-first order of the view tree.
		if(view instanceof TextView && ((TextView)view).getText().length() > 0)
			out.append(" [").append(((TextView)view).getText()).append(']');
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				texts(((ViewGroup)view).getChildAt(i), out);
	}
}

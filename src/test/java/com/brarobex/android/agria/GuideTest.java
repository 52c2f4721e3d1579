/*
 * Exercises the animal guide, opened as tab 0. Its ViewFlipper shows the animal picker at child 0,
 * the article list at 1 and an article at 2, and Back steps down one level at a time. Search is
 * checked both by waiting and by Enter. The language toggle stores LANGUAGE, finishes and starts
 * Splash; AppRun.restart follows that into a fresh TabbedMenu, after which Data's static lists
 * hold the other language.
 */
package com.brarobex.android.agria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The animal guide, its search and the language switch. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest
{
	private static String titles(Djurguiden guide)
	{
		return AppRun.rows(guide.findViewById(R.id.listview));
	}

	private static void back(Djurguiden guide)
	{
		// Back goes straight to onKeyDown, as the system would deliver it; its return value is not
		// checked here.
		guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void animalListsArticlesWhichOpenWithFoldingSections() throws Exception
	{
		Djurguiden guide = AppRun.tab(0);
		ViewFlipper flipper = guide.findViewById(R.id.ViewFlipper);
		guide.findViewById(R.id.btn_dog).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		// Rows read as AppRun.rows joins them, with a letter header only before the first title
		// that has that letter.
		assertEquals("A: Andningsstopp, B: Bett av huggorm, Blödning, F: Förgiftning, V: Värmeslag, ", titles(guide));

		ListView list = guide.findViewById(R.id.listview);
		guide.clickList(list.getAdapter().getView(0, null, list));
		assertEquals(2, flipper.getDisplayedChild());
		ViewGroup article = guide.findViewById(R.id.article);
		// The second section holds a bold line, an image and two bullets; the first holds only
		// plain text.
		assertEquals(2, article.getChildCount());
		ViewGroup section = (ViewGroup)article.getChildAt(1);
		TextView head = section.findViewById(R.id.header_text);
		assertEquals("Lungräddning", head.getText().toString());
		ViewGroup content = section.findViewById(R.id.content);
		TextView bold = (TextView)content.getChildAt(0);
		assertEquals("Håll munnen stängd och blås in luft genom nosen.", bold.getText().toString());
		assertEquals(Typeface.BOLD, bold.getTypeface().getStyle());
		ImageView image = (ImageView)content.getChildAt(1);
		assertEquals(R.drawable.lungraddning, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals("Tio andetag i minuten.", ((TextView)content.getChildAt(2).findViewById(R.id.bullet_text)).getText().toString());
		assertEquals("Kör till veterinären samtidigt.", ((TextView)content.getChildAt(3).findViewById(R.id.bullet_text)).getText().toString());
		TextView plain = (TextView)((ViewGroup)((ViewGroup)article.getChildAt(0)).findViewById(R.id.content)).getChildAt(0);
		assertEquals("Hunden andas inte och slemhinnorna blir blå.", plain.getText().toString());
		assertTrue(plain.getTypeface() == null || plain.getTypeface().getStyle() == Typeface.NORMAL);

		// Sections start folded. Each header click toggles the content and switches the header
		// background, to sektion_minus while open.
		assertEquals(View.GONE, content.getVisibility());
		head.performClick();
		assertEquals(View.VISIBLE, content.getVisibility());
		assertEquals(R.drawable.sektion_minus, shadowOf(head.getBackground()).getCreatedFromResId());
		head.performClick();
		assertEquals(View.GONE, content.getVisibility());

		back(guide);
		assertEquals(1, flipper.getDisplayedChild());
		back(guide);
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void searchFiltersByArticleTextAfterTheDelayOrOnEnter() throws Exception
	{
		Djurguiden guide = AppRun.tab(0);
		ViewFlipper flipper = guide.findViewById(R.id.ViewFlipper);
		guide.findViewById(R.id.btn_dog).performClick();
		EditText search = guide.findViewById(R.id.search);

		search.setText("kompress"); // a bullet in Blödning
		// Typing alone filters only after a delay, so the test sleeps 800 ms and then idles the
		// main looper to run the posted filter.
		Thread.sleep(800);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("B: Blödning, ", titles(guide));

		// Matching ignores case and reaches section titles as well as bullet text.
		search.setText("LUNGRÄDD"); // a section title, any case
		// Enter filters at once, with no wait.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("A: Andningsstopp, ", titles(guide));

		search.setText("bl");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// "bl" occurs in all five dog articles, so the whole list comes back.
		assertEquals(5, ((ListView)guide.findViewById(R.id.listview)).getAdapter().getCount());

		// The first Back only clears the search and stays on the list; the second goes to the
		// picker.
		back(guide);
		assertEquals("Back clears the search first", 1, flipper.getDisplayedChild());
		assertEquals("", search.getText().toString());
		back(guide);
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void languageToggleStoresItAndRestartsWithThatLanguage() throws Exception
	{
		Djurguiden guide = AppRun.tab(0);
		assertEquals("Alla hundar", Data.breeds_dog[0].name);
		guide.findViewById(R.id.toplanguage).performClick();
		// The toggle writes 0 here and 1 on the second press below, then finishes this activity
		// and starts Splash.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(guide).getInt("LANGUAGE", -1));
		assertTrue(guide.isFinishing());
		Intent restart = shadowOf(guide).getNextStartedActivity();
		assertEquals(Splash.class.getName(), restart.getComponent().getClassName());

		TabbedMenu menu = AppRun.restart(restart).get();
		assertEquals("Dyreguide", ((TextView)menu.findViewById(R.id.tab0)).getText().toString());
		// The old guide has finished, so the tab is built anew from the restarted menu.
		guide = (Djurguiden)AppRun.currentTab(menu).get();
		assertEquals("Hest", ((TextView)guide.findViewById(R.id.btn_horse)).getText().toString());
		assertEquals("Alle hunder", Data.breeds_dog[0].name);
		assertTrue(java.util.Arrays.asList(Data.names_dog).contains("Passopp"));

		guide.findViewById(R.id.toplanguage).performClick();
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(guide).getInt("LANGUAGE", -1));
		menu = AppRun.restart(shadowOf(guide).getNextStartedActivity()).get();
		assertEquals("Djurguide", ((TextView)menu.findViewById(R.id.tab0)).getText().toString());
		assertEquals("Alla hundar", Data.breeds_dog[0].name);
		assertTrue(java.util.Arrays.asList(Data.names_dog).contains("Sixten"));
	}
}

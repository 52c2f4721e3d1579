/*
 * Exercises the name lists, opened as tab 3: a breed from the dropdown dialog, the top list and
 * the all-names list, then the cat and gender switches. Both lists show on ViewFlipper child 1.
 * The back helper checks that Back is consumed and returns to child 0.
 */
package com.brarobex.android.agria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Name lists by animal, gender and breed (the default language reads the _no files). */
@RunWith(RobolectricTestRunner.class)
public class NamesTest
{
	private static String rows(Names names)
	{
		return AppRun.rows(names.findViewById(R.id.listview));
	}

	private static void back(Names names)
	{
		assertTrue(names.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, ((ViewFlipper)names.findViewById(R.id.ViewFlipper)).getDisplayedChild());
	}

	@Test
	public void breedFromTheDialogGivesItsTopListAndAllNamesWithLetterHeaders() throws Exception
	{
		Names names = AppRun.tab(3);

		names.findViewById(R.id.dropdown_breed_text).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup breeds = dialog.findViewById(R.id.list);
		assertEquals("Alla hundar", ((TextView)breeds.getChildAt(0)).getText().toString());
		// Breed rows alternate with separators, so breed k sits at child 2k and child 6 is the
		// fourth breed.
		TextView labrador = (TextView)breeds.getChildAt(6); // rows 0..3 with separators between
		assertEquals("Labrador", labrador.getText().toString());
		// Choosing closes the dialog and puts the breed name on the dropdown.
		labrador.performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Labrador", ((TextView)names.findViewById(R.id.dropdown_breed_text)).getText().toString());

		names.clickShowTop(null);
		assertEquals(1, ((ViewFlipper)names.findViewById(R.id.ViewFlipper)).getDisplayedChild());
		assertEquals(View.VISIBLE, names.findViewById(R.id.iconani).getVisibility());
		// The top list is ordered by popularity, not alphabet, and holds ten names.
		assertTrue(rows(names), rows(names).startsWith("Frida, Tilla, Ære, Mira, "));
		assertEquals(10, ((ListView)names.findViewById(R.id.listview)).getAdapter().getCount());
		back(names);

		names.clickShowAll(null);
		// The all-names list is alphabetical with Æ after T, and each first letter gets a header.
		assertEquals("B: Bella, F: Frida, K: Kira, L: Luna, M: Mira, Molly, N: Nala, R: Ronja, S: Sally, T: Tara, Tilla, Æ: Ære, ", rows(names));
		back(names);
	}

	@Test
	public void catAndGenderSwitchTakeTheirLists() throws Exception
	{
		Names names = AppRun.tab(3);

		// Switching to cat resets the breed to all cats and ticks the cat checkbox image.
		names.findViewById(R.id.cbctrl_animal_cat).performClick();
		assertEquals("Alla katter", ((TextView)names.findViewById(R.id.dropdown_breed_text)).getText().toString());
		assertEquals(R.drawable.checkbox_checked_namnsnurra,
				shadowOf(((ImageView)names.findViewById(R.id.checkbox_animal_cat)).getDrawable()).getCreatedFromResId());
		names.findViewById(R.id.cbctrl_gender_male).performClick();
		names.clickShowTop(null);
		assertTrue(rows(names), rows(names).startsWith("Garfield, Mons, Simba, Pelle, "));
		back(names);

		names.findViewById(R.id.cbctrl_gender_both).performClick();
		// Choosing both genders shows no gender icon; cats of either gender then give 22 names.
		assertNull(((ImageView)names.findViewById(R.id.icongen)).getDrawable());
		names.clickShowAll(null);
		assertEquals(22, ((ListView)names.findViewById(R.id.listview)).getAdapter().getCount());
	}
}

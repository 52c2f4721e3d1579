/*
 * Drives the contact tab, opened as tab 4 through AppRun: first the page bar and the two dial
 * buttons, then the callback form through each check, a failed send and a good one. Sending
 * answers on another thread, so sendAndGetMessage clicks and polls the main looper until a new
 * non-progress AlertDialog shows. Every check reads its text from that dialog. Stubs.callbacks is
 * static state collecting each posted form.
 */
package com.brarobex.android.agria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Stubs;

/** The contact page, its call buttons and the callback form. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest
{
	private static View sendButton(Contact contact)
	{
		ViewGroup form = contact.findViewById(R.id.contact_form);
		// The send button is taken as the form's last child, so a view added after it in the
		// layout would be clicked instead.
		return form.getChildAt(form.getChildCount() - 1);
	}

	/** Sends the form and waits for the dialog that answers it (the post runs on its own thread). */
	private static String sendAndGetMessage(Contact contact) throws InterruptedException
	{
		// Kept so the loop can tell a newly shown dialog from the one left by the previous send.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		sendButton(contact).performClick();
		AlertDialog shown;
		long end = System.nanoTime() + 20_000_000_000L;
		// Polls every 20 ms for up to 20 s, idling the main looper so posts from the sending
		// thread run; the ProgressDialog shown while sending is passed over.
		do
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			shown = ShadowAlertDialog.getLatestAlertDialog();
		}
		while((shown == before || shown instanceof ProgressDialog) && System.nanoTime() < end);
		return shadowOf(shown).getMessage().toString();
	}

	@Test
	public void menuShowsThePagesAndTheCallButtonsDial() throws Exception
	{
		Contact contact = AppRun.tab(4);
		ViewFlipper flipper = contact.findViewById(R.id.ViewFlipper);
		// The bar buttons show flipper children 0, 1 and 2, and only the clicked one is selected.
		contact.findViewById(R.id.bar_mid).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(contact.findViewById(R.id.bar_mid).isSelected());
		assertFalse(contact.findViewById(R.id.bar_left).isSelected());
		contact.findViewById(R.id.bar_right).performClick();
		assertEquals(2, flipper.getDisplayedChild());
		contact.findViewById(R.id.bar_left).performClick();
		assertEquals(0, flipper.getDisplayedChild());

		contact.clickCallCenter(null);
		Intent dial = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0770-000001", dial.getDataString());
		contact.clickCallVet(null);
		assertEquals("tel:0770-000002", shadowOf(contact).getNextStartedActivity().getDataString());
	}

	@Test
	public void formChecksEachFieldThenPostsToTheInsurer() throws Exception
	{
		// The list is static and outlives earlier tests, so it is emptied before posts are
		// counted.
		Stubs.callbacks.clear();
		Contact contact = AppRun.tab(4);
		// Checks come in the order day, name, phone, concern: each message appears only once the
		// fields before it are filled.
		assertEquals("Du måste välja en dag att bli uppringd på.", sendAndGetMessage(contact));
		contact.findViewById(R.id.cb_mon).performClick();
		contact.findViewById(R.id.cb_thu).performClick();
		assertEquals("Du måste ange ditt namn.", sendAndGetMessage(contact));
		((EditText)contact.findViewById(R.id.input_name)).setText("Åsa Öberg");
		assertEquals("Du måste ange telefonnummer.", sendAndGetMessage(contact));
		((EditText)contact.findViewById(R.id.input_phone)).setText("070-1234567");
		assertEquals("Du måste ange ditt ärende.", sendAndGetMessage(contact));
		assertTrue("nothing sent yet", Stubs.callbacks.isEmpty());

		((EditText)contact.findViewById(R.id.input_cencern)).setText("Hunden haltar & äter dåligt");
		// Data's private static nextConnectTry is set by reflection to Long.MAX_VALUE so the send
		// fails. The finally block puts back 0 so the later send, and later tests, can connect.
		Field nextConnectTry = Data.class.getDeclaredField("nextConnectTry");
		nextConnectTry.setAccessible(true);
		nextConnectTry.setLong(null, Long.MAX_VALUE); // no connection can be made
		try
		{
			assertEquals("Meddelandet kunde inte skickas", sendAndGetMessage(contact));
		}
		finally
		{
			nextConnectTry.setLong(null, 0);
		}
		assertTrue("nothing sent", Stubs.callbacks.isEmpty());
		// A failed send leaves the button clickable; after a good one (below) it is disabled.
		assertTrue("the form can be sent again", sendButton(contact).isClickable());

		assertEquals("Meddelandet är skickat", sendAndGetMessage(contact));
		assertFalse(sendButton(contact).isClickable());
		Map<String, List<String>> form = Stubs.callbacks.get(0);
		assertEquals(Arrays.asList("Åsa Öberg"), form.get("name"));
		assertEquals(Arrays.asList("070-1234567"), form.get("phone"));
		assertEquals(Arrays.asList("Hunden haltar & äter dåligt"), form.get("question"));
		// Each field arrives as a list of values; callday holds one Swedish day name per ticked
		// box, here Monday and Thursday.
		assertEquals(Arrays.asList("Måndag", "Torsdag"), form.get("callday"));
	}
}

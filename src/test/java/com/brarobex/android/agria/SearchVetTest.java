/*
 * Exercises the vet search on tab 1. A progress dialog waits for a network fix; it is dismissed on
 * pause and shown anew on resume. The first fix loads the search page, tel: links start the
 * dialer, and Back walks the WebView history. ShadowLocationManager feeds the fixes, and idling
 * the main looper delivers them.
 */
package com.brarobex.android.agria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** The vet search by the first network location fix. */
@RunWith(RobolectricTestRunner.class)
public class SearchVetTest
{
	private static Location fix(double latitude, double longitude)
	{
		// A network-provider fix, the kind the screen waits for.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void firstFixLoadsTheSearchTelLinksDialAndBackWalksHistory() throws Exception
	{
		TabbedMenu menu = AppRun.start().get();
		menu.findViewById(R.id.tab1).performClick();
		// Built from the tab's intent; its setup shows the waiting dialog.
		ActivityController<SearchVet> screen = AppRun.currentTab(menu);
		SearchVet vet = screen.get();
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		screen.pause().resume();
		assertFalse("paused: the progress box goes", waiting.isShowing());
		assertTrue("resumed: a new one shows", ShadowDialog.getLatestDialog().isShowing());
		WebView web = vet.findViewById(R.id.webview);
		ShadowLocationManager locations = shadowOf((LocationManager)vet.getSystemService(Context.LOCATION_SERVICE));

		locations.simulateLocation(fix(59.3293, 18.0686));
		shadowOf(Looper.getMainLooper()).idle();
		// The query carries latitude and longitude in degrees as given, not as grid coordinates.
		assertEquals("http://content-server.example/agriaapp/vetsearch?lat=59.3293&lon=18.0686", shadowOf(web).getLastLoadedUrl());
		// A second fix elsewhere leaves the page as it is.
		locations.simulateLocation(fix(57.7089, 11.9746));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("only the first fix", "http://content-server.example/agriaapp/vetsearch?lat=59.3293&lon=18.0686", shadowOf(web).getLastLoadedUrl());

		// shouldOverrideUrlLoading handles tel: links itself, returning true and starting
		// ACTION_DIAL; other links return false and load in the WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0770000003"));
		Intent dial = shadowOf(vet).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0770000003", dial.getDataString());
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://content-server.example/klinik"));

		// Robolectric's WebView keeps no history by itself: record the two pages as a browser would
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
		web.loadUrl("http://content-server.example/klinik");
		shadowOf(web).pushEntryToHistory("http://content-server.example/klinik");
		// onPageStarted with history behind it shows the back button.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://content-server.example/klinik", null);
		assertEquals(View.VISIBLE, vet.findViewById(R.id.btnback).getVisibility());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertFalse("another key leaves the page", vet.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertTrue(web.canGoBack());
		// Back with history goes back, returns true and then hides the button; with no history
		// left it returns false.
		assertTrue(vet.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(web.canGoBack());
		assertEquals(View.GONE, vet.findViewById(R.id.btnback).getVisibility());
		assertFalse("no history left: Back leaves", vet.onKeyDown(KeyEvent.KEYCODE_BACK, back));
	}
}

package com.brarobex.android.agria;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web search page for the current position: waits for one network location fix,
 * substitutes it into the search URL and loads it, keeping in-page back navigation.
 */
public class SearchVet extends Activity {

	private static final String TAG = "SearchVet";

	private WebView mWebView;

	private LocationListener locationListener;

	private ProgressDialog webProgress;

	private LocationManager locationManager;

	private boolean pageLoaded;
	
	private View btnback;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchvet);

		// Create webview
		mWebView = (WebView) findViewById(R.id.webview);
		// JavaScript stays off, so pages that need it will not work; the user agent string is sent
		// as "iPhone".
		mWebView.clearHistory();
		mWebView.getSettings().setJavaScriptEnabled(false);
		mWebView.getSettings().setUserAgentString("iPhone");
		
		// Set webview
		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if(mWebView.canGoBack()){
					btnback.setVisibility(View.VISIBLE);
				}
			}
						
			@Override
			public void onPageFinished(WebView view, String url) {
				// webProgress is created in onResume, so this assumes no page finishes loading
				// before the first resume.
				if (webProgress.isShowing()) {
					// Hide progress box
					webProgress.dismiss();
				}
				
				if(mWebView.canGoBack()){
					btnback.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("Agria: Override Load url: " + url);
				// tel: links open the dialer with the number prefilled; every other URL keeps
				// loading inside the WebView.
				if (url.startsWith("tel:")) {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
					return true;
				}
				return false;
			}
		});

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// Define a listener that responds to location updates
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Called when a new location is found by the network location
				// provider.
				newLocation(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		
		
		btnback = findViewById(R.id.btnback);
		btnback.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reset on every resume, so returning to the screen reloads the search with a fresh fix.
		pageLoaded = false;

		// Register the locationListener for network updates every 30 seconds or 100 meters
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30 * 1000, 100, locationListener);

		// Create a progress box
		webProgress = new ProgressDialog(this);
		webProgress.setMessage(getString(R.string.search_wait_for_pos));
		webProgress.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops location updates while paused so the listener is not called in the background.
		locationManager.removeUpdates(locationListener);
		// onResume shows a new progress box, so this one goes now
		webProgress.dismiss();
	}

	/**
	 * New location received
	 * 
	 * @param location
	 */
	private void newLocation(Location location) {
		// Just report when the location changes once
		if (!pageLoaded) {
			// Set first so later fixes from the same registration do not reload the page.
			pageLoaded = true;

			webProgress.setMessage(getString(R.string.news_loading_page));
			GaussKreuger gk = new GaussKreuger();
			gk.swedish_params("rt90_2.5_gon_v");
			// Double array for easting and northing
			double[] grid_coords = gk.geodetic_to_grid(location.getLatitude(), location.getLongitude());
			// The grid values are computed but not used; only latitude and longitude go into the
			// URL.
			int easting = (int) grid_coords[0];
			int northing = (int) grid_coords[1];

			String url = getString(R.string.search_url);

			url = url.replace("#LONGITUDE#", String.valueOf(location.getLongitude()));
			url = url.replace("#LATITUDE#", String.valueOf(location.getLatitude()));
			mWebView.loadUrl(url);
		}
	}

	public void clickBack(View v){
		goBack();
	}

	
	/**
	 * Handle event on key down
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the activity only when the WebView has no history; otherwise it steps back
		// one page. Other keys are left alone.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			goBack();
			return true; 
		} else {
			return false;
		}
	}

	private void goBack() {
		if(mWebView.canGoBack()){
			mWebView.goBack();
		}
		
		// Checked again after going back so the button hides once the first page is reached.
		if(!mWebView.canGoBack()){
			btnback.setVisibility(View.GONE);
		}
	}

}

/*
 * Base activity that keeps the user's language choice. onCreate applies it before subclasses set
 * their content, so resources load in that locale. The choice is stored as an index into
 * languageLocales under the LANGUAGE preference, and -1 means none is saved. setLanguage saves the
 * index, sets the default locale, updates the resource configuration and can restart the app from
 * Splash.
 */
package com.brarobex.android.agria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LanguageActivity extends Activity{	
	/**
	 * Runs parallel to languageLocales: items[i] labels languageLocales[i], and i is the value
	 * stored in preferences.
	 */
	static final CharSequence[] items = {"Norsk", "Svenska"};
	static final String[] languageLocales = {"no", "sv"};
	static final String LANGUAGE_PREFERENCE = "LANGUAGE";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		restoreLanguage(this);
	}
	
	public static int getActiveLang(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int lang = prefs.getInt(LANGUAGE_PREFERENCE, -1);
		// No saved choice reports index 0.
		return (lang == -1 ? 0 : lang);
	}
	
	public static void restoreLanguage(Activity activity){
		// Activity:
		Context context = activity.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int language = prefs.getInt(LANGUAGE_PREFERENCE, -1);
		// Without a saved choice, the device locale stays in effect.
		if(language != -1){
			setLanguage(activity, language, false); // False as we don't call reload activity.
		}
	}
	
	public static void toggleLanguage(Activity activity){
		Context context = activity.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int language = prefs.getInt(LANGUAGE_PREFERENCE, -1);
		// With no saved choice, the language shown follows the device locale, so the toggle takes
		// the other one; index 0 when the locale matches neither.
		if(language == -1){
			language = 0;
			String lang = Locale.getDefault().getLanguage().toLowerCase();
			if(languageLocales[0].equals(lang)){
				language = 1;
			}
			else if(languageLocales[1].equals(lang)){
				language = 0;
			}
		}
		else{
			// XOR with 1 swaps index 0 and 1.
			language = (language ^ 1);
		}
		
		setLanguage(activity, language, true); // True to reload activity.
	}
	
	/**
	 * language must be a valid index into languageLocales. commit writes the preference before the
	 * locale change and any restart.
	 */
	public static void setLanguage(Activity activity, int language, boolean reloadActivity){
		// Application:
		Context context = activity.getApplicationContext();

		// Save language in preferences:
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putInt(LANGUAGE_PREFERENCE, language);
		edit.commit();
		
		String languageToLoad  = languageLocales[language];
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, null);
		// Updates the resources of both the given context and the application context.
		context.getApplicationContext().getResources().updateConfiguration(config, null);
		
		// Finishes this activity and starts Splash with animations turned off, so the screens are
		// rebuilt in the new locale.
		if(reloadActivity){
			// Reload activity:
			final Intent intent = new Intent(context, Splash.class);
			
			activity.overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			activity.finish();
			activity.overridePendingTransition(0, 0);
			activity.startActivity(intent);
		}
	}
}

/*
 * Runs a three-level animal guide inside a ViewFlipper: an animal picker (child 0), a filtered
 * article list (child 1) and one article (child 2). clickAnimal picks a Data article set, and
 * filterList builds data_filtered plus the section markers that MyListAdapter renders; clickList
 * then opens the article whose index is stored as the row view's id. Typing sets a deadline 500 ms
 * ahead and starts at most one background thread running run(). That thread sleeps until the
 * deadline stops moving, then posts doSearch to the UI handler. The Enter and search keys search
 * at once and zero the deadline so the waiting thread posts nothing.
 */
package com.brarobex.android.agria;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brarobex.android.util.Statistics;

import java.util.Vector;

/**
 * Implements Runnable only so that run() can be the body of the search-delay thread started from
 * onTextChanged.
 */
public class Djurguiden extends LanguageActivity implements Runnable {
	private static final String TAG = "Djurguiden";
	
	/**
	 * Created on the UI thread in onCreate; run() posts through it because the views may only be
	 * touched from that thread.
	 */
	private static Handler handler;
	
	// View references:
	private ViewFlipper flipper = null;
	private ListView listview = null;
	private ScrollView scrollview = null;
	private LinearLayout article = null;
	private BaseAdapter adapter = null;
	private View toplanguage = null;
	private TextView toptext = null;
	private View topimage = null;
	private TextView topback = null;
	
	// Current selections:
	private String header = null;
	
	// Data references:
	private EditText search_box = null;
	/**
	 * The full article list of the chosen animal, set by clickAnimal; filterList reads it, so it
	 * must be set before the first filter.
	 */
	private Vector<Data.Article> data = null;
	/**
	 * Articles shown by the adapter; each row's position in this vector is also its view id, which
	 * clickList uses to find the article.
	 */
	private Vector<Data.Article> data_filtered = null;
	/**
	 * Holds indexes into data, the unfiltered list, not into data_filtered.
	 */
	private int[] data_section_position = null;
	private int data_section_count = 0;
	
	// Do search variables:
	private volatile long doSearchTime;
	/**
	 * Non-null while a delay thread is waiting; volatile because the UI thread and the delay
	 * thread both read and write it.
	 */
	private volatile Thread doSearchThread;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.djurguiden);
		
		handler = new Handler();
		
		flipper = (ViewFlipper)findViewById(R.id.ViewFlipper);
		
		listview = (ListView)findViewById(R.id.listview);
		scrollview = (ScrollView)findViewById(R.id.scrollview);
		article = (LinearLayout)findViewById(R.id.article);
		
		toptext = (TextView)findViewById(R.id.toptext);
		topimage = findViewById(R.id.topimage);
		topback = (TextView)findViewById(R.id.topback);
		toplanguage = findViewById(R.id.toplanguage);
		
		search_box = (EditText)findViewById(R.id.search);
		search_box.setOnEditorActionListener(new EditText.OnEditorActionListener(){

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					doSearch(v.getText().toString(), true);
				}
				// Returning false leaves the editor action to its default handling after the
				// search.
				return false;
			}
			
		});
		search_box.setOnKeyListener(new EditText.OnKeyListener(){

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if((event.getAction() == KeyEvent.ACTION_DOWN) && (
					(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ||
					(keyCode == KeyEvent.KEYCODE_ENTER) ||
					(keyCode == KeyEvent.KEYCODE_SEARCH))){
					doSearch(((TextView)v).getText().toString(), true);
					// Zeroing the deadline makes a waiting run() exit its loop and skip its post,
					// so the search is not repeated.
					doSearchTime = 0;
					return true;
				}
				return false;
			}
			
		});
		search_box.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// Example: keystrokes at t=1000 and t=1300 leave the deadline at 1800, so only one
				// search runs, 500 ms after the last key.
				doSearchTime = System.currentTimeMillis() + 500; // 500 ms delay before search.
				// Later keystrokes only move the deadline; the thread already waiting picks up the
				// new value.
				if(doSearchThread == null){
					doSearchThread = new Thread(Djurguiden.this);
					doSearchThread.start();
				}
			}
			
		});
		
		adapter = new MyListAdapter();
		listview.setAdapter(adapter);
		
		toptext.setVisibility(View.GONE);
		topimage.setVisibility(View.VISIBLE);
	}
	
	public void onClickLanguage(View view){
		System.out.println("Agria: onClickLanguage");
		// languageLocales has two entries, so the toggle branch is the one taken; the picker
		// dialog is used only for more than two.
		if(LanguageActivity.languageLocales.length > 2){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(LanguageActivity.items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	setLanguage(Djurguiden.this, item, true);
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else{
			LanguageActivity.toggleLanguage(this);
		}
	}

	/**
	 * Example: started at 1000 with deadline 1500, it sleeps 500 ms; if a key at 1200 moved the
	 * deadline to 1700, it re-reads and sleeps 200 ms more. An interrupt or other exception ends
	 * the wait early.
	 */
	public void run() {
		// Wait for the search delay (see onTextChanged), then if time is unchanged, post message to do search:
		long time = System.currentTimeMillis();
		try{ 
			while(doSearchTime > time){
				long ms = doSearchTime - time;
				Thread.sleep(ms);
				time = System.currentTimeMillis();
			}
		} catch (Exception e){
		}
		
		// Cleared before posting, so a keystroke arriving from here on starts a fresh delay
		// thread.
		doSearchThread = null; // We are done...
		if(doSearchTime > 0){
			handler.post(new Runnable(){

				public void run() {
					// Reads the box text at run time, not when the delay began, so the latest
					// typing is used.
					doSearch(search_box.getText().toString(), false);
				}
			
			});
		}
	}
	
	public void clickAnimal(View v){
		switch(v.getId()){
			case R.id.btn_horse:
				// An id other than these three cases leaves data and header unchanged.
				data = Data.data_horse;
				header = getString(R.string.horse);
				break;
			case R.id.btn_dog:
				data = Data.data_dog;
				header = getString(R.string.hund);
				break;
			case R.id.btn_cat:
				data = Data.data_cat;
				header = getString(R.string.cat);
				break;
		}
		data_filtered = data;
		// Clearing the box also fires onTextChanged, which schedules a delayed search on the empty
		// text; that search matches every article.
		search_box.setText("");
		adapter.notifyDataSetChanged(); // Might not be needed...
		// Null text matches every article, so this builds the section markers for the full list.
		filterList(null);
		toptext.setText(header);
		toptext.setVisibility(View.VISIBLE);
		topimage.setVisibility(View.GONE);
		topback.setVisibility(View.VISIBLE);
		toplanguage.setVisibility(View.GONE);
		Util.updateTopBarBackButton(getApplicationContext(), toptext, topback, getString(R.string.backbutton));
		// Advances from the animal picker to the article list.
		flipper.showNext();
		listview.setSelection(0);
	}
	
	public void clickList(View v){
		Statistics.incrementStatistic(this, Statistics.STAT_GUIDE_ENTRY_VIEWED, 1);
		
		closeKeyboard();

		showArticle(v.getId());
		// Looked up again after showArticle only to take the title for the top bar.
		Data.Article art = data_filtered.elementAt(v.getId());
		toptext.setText(art.title);
		Util.updateTopBarBackButton(getApplicationContext(), toptext, topback, header);
		Log.e(TAG, "scroll: " + scrollview.getScrollY());
		
		scrollview.fullScroll(View.FOCUS_UP); // View will scroll to top when changed.
		
		flipper.showNext();
	}
	
	public void clickArtHead(View v){
		// The header view sits in the section layout; its parent holds the content view it opens
		// and closes.
		ViewParent vp = v.getParent();
		View parent = null;
		if(vp instanceof View){ 
			parent = (View)vp;
		}

		if(parent != null){
			View content = parent.findViewById(R.id.content);
			// Toggles the section body and swaps the header background between the minus and plus
			// drawables.
			if(content.getVisibility() == View.GONE){
				content.setVisibility(View.VISIBLE);
				v.setBackgroundResource(R.drawable.sektion_minus);
			}
			else{
				content.setVisibility(View.GONE);
				v.setBackgroundResource(R.drawable.sektion_plus);
			}
		}
	}
	
	public void clickBack(View v){
		goBack();
	}
	
	//////////////////////////
	// Private methods:

	void doSearch(String text, boolean close_keyboard){
		// Keeps the search box's text as given; filterList lowercases it.
		if(close_keyboard){ closeKeyboard(); } // Close keyboard when search button is pressed. Not done for searches triggered by text changes.
		Log.i(TAG, "doSearch: " + text);
		filterList(text);
	}
	
	/**
	 * Keeps articles that match, in data order. An article opens a section when its title's first
	 * char differs from that of the previous kept one. Example: kept titles "Ara", "Asp", "Bok"
	 * mark true, false, true, giving two sections.
	 */
	void filterList(String searchText){
		Vector<Data.Article> filtered = new Vector<Data.Article>();
		
		// Lowercased once here because searchArticle compares against lowercased article text.
		if(searchText != null){ searchText = searchText.toLowerCase(); } // Convert search text to lower case.
		
		// Find and count how many sections:
		int count = data.size();
		// previousChar starts at 0, so the first kept article always opens a section.
		char firstChar = 0, previousChar = 0;
		int sectionCount = 0;
		int[] index_pos_for_section = new int[29];
		for(int i = 0; i < count; i++){
			Data.Article art = data.elementAt(i);

			if(searchArticle(art, searchText)){
				filtered.addElement(art);
				// Needs a non-empty title on every kept article.
				firstChar = art.title.charAt(0);
				// The flag is written onto the shared Data.Article objects, so it reflects the
				// most recent filter.
				art.firstInSection = (firstChar != previousChar);
				previousChar = firstChar;
			
				if(art.firstInSection){ 
					// Stores i, the index in data, and uses the next free slot of the fixed array.
					index_pos_for_section[sectionCount] = i;
					sectionCount++;
				}
			}
		}
		
		// Update list stuff:
		listview.setSelection(0);
		// The three fields are replaced together before the adapter is told to refresh.
		data_filtered = filtered;
		data_section_position = index_pos_for_section; // Only first sectionCount valid.
		data_section_count = sectionCount;
		
		// List needs to refresh:
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds the article view from scratch. Each instruction becomes one inflated section with a
	 * header and a content block, and each item adds a view chosen by its type; an unknown type
	 * adds nothing.
	 */
	void showArticle(int idx){
		// Removes the views of the previously shown article.
		article.removeAllViews();
		
		// Find article:
		Data.Article art = data_filtered.elementAt(idx);

		Vector<Data.Instruction> instructions = art.instructions;
		int count = instructions.size();
		for(int i = 0; i < count; i++){
			Data.Instruction instruction = instructions.elementAt(i);
			String title = instruction.title;
			
			// Inflate the section head and its content layout:
			LinearLayout section = (LinearLayout)View.inflate(article.getContext(), R.layout.dg_article_section, null);
			// Added before it is filled, so findViewById works on its inflated children.
			article.addView(section);
			
			TextView tv = (TextView)section.findViewById(R.id.header_text);
			tv.setText(title);
			
			// Inflate the section's contents:
			LinearLayout content = (LinearLayout)section.findViewById(R.id.content);
			Vector<Data.Item> items = instruction.items;
			int itemcnt = items.size();
			for(int k = 0; k < itemcnt; k++){
				Data.Item item = items.elementAt(k);
				
				switch(item.type){
					case Data.ITEM_TYPE_PLAINTEXT:
						// Add a text view:
						TextView pt = (TextView)View.inflate(article.getContext(), R.layout.dg_article_text, null);
						pt.setText(item.value);
						content.addView(pt);
						break;
					
					case Data.ITEM_TYPE_BOLDTEXT:
						// Add a bold text view:
						TextView bt = (TextView)View.inflate(article.getContext(), R.layout.dg_article_bold, null);
						bt.setText(item.value);
						content.addView(bt);
						break;
						
					case Data.ITEM_TYPE_BULLET:
						// Add a bullet view:
						LinearLayout blay = (LinearLayout)View.inflate(article.getContext(), R.layout.dg_article_bullet, null);
						TextView btxt = (TextView)blay.findViewById(R.id.bullet_text);
						btxt.setText(item.value);
						content.addView(blay);
						break;
						
					case Data.ITEM_TYPE_IMAGE:
						// Add a image view:
						ImageView iv = (ImageView)View.inflate(article.getContext(), R.layout.dg_article_image, null);
						// item.value is a drawable resource name, resolved to an id at runtime in
						// this package.
						int resId = getResources().getIdentifier(item.value, "drawable", getPackageName());
						iv.setImageResource(resId);
						content.addView(iv);
						break;
				}
			}
			
			// Add end of article:
			View.inflate(article.getContext(), R.layout.dg_article_end, content);
		}
	}
	
	/**
	 * Returns true for null text or text of at most two characters, so short queries show the
	 * whole list. Otherwise it looks for a substring match in the title, the instruction titles
	 * and the text, bold and bullet items; image items are never matched. searchText must already
	 * be lowercase.
	 */
	boolean searchArticle(Data.Article art, String searchText){
		if((searchText == null) || (searchText.length() <= 2)){
			return true;
		}
		
		if((art.title != null) && (art.title.toLowerCase().contains(searchText))) return true;

		Vector<Data.Instruction> instructions = art.instructions;
		int count = instructions.size();
		for(int i = 0; i < count; i++){
			Data.Instruction instruction = instructions.elementAt(i);
			
			if((instruction.title != null) && (instruction.title.toLowerCase().contains(searchText))) return true;
			
			Vector<Data.Item> items = instruction.items;
			int itemcnt = items.size();
			for(int k = 0; k < itemcnt; k++){
				Data.Item item = items.elementAt(k);
				
				// Only text items (text, bold, bullet) are searched:
				switch(item.type){
					case Data.ITEM_TYPE_PLAINTEXT:
					case Data.ITEM_TYPE_BOLDTEXT:
					case Data.ITEM_TYPE_BULLET:
						if((item.value != null) && (item.value.toLowerCase().contains(searchText))) return true;
						break;
				}
			}
		}
		return false;
	}

	/////////////////////////
	// Key dispatching:
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// On the list or an article, back goes up one level. On the picker, and for any other key,
    	// it returns false and does not consume the event.
    	int child = flipper.getDisplayedChild();
    	if((keyCode == KeyEvent.KEYCODE_BACK) && (child > 0)){
    		goBack();
    		return true;
    	}
    	return false;
    }
	
	///////////
	// Private:
	
	private void closeKeyboard(){ // Close keyboard:
		// Uses the search box's window token, so the keyboard is hidden whichever view has focus.
		InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(search_box.getWindowToken(), 0);
	}
	
	/**
	 * With a search active on the list, the first back press only clears it and a second one
	 * leaves the list. Leaving the list restores the logo and language button; leaving an article
	 * restores the animal header.
	 */
	private void goBack(){
		closeKeyboard(); // Close keyboard:

		int child = flipper.getDisplayedChild();
		// Clearing the text also schedules a delayed search on the empty box.
		if(child == 1 && search_box.getText().length() > 0){
			search_box.setText("");
			filterList(null); // Clear search when going back to animal view.
		}
		else{
			if(child == 1){
				toptext.setVisibility(View.GONE);
				topimage.setVisibility(View.VISIBLE);
				topback.setVisibility(View.GONE);
				toplanguage.setVisibility(View.VISIBLE);
			}
			else if(child == 2){
				toptext.setText(header);
			}
			Util.updateTopBarBackButton(getApplicationContext(), toptext, topback, getString(R.string.backbutton));
			flipper.showPrevious();
		}
	}
	
	////////////////////
	// List adapter:
	
	private class MyListAdapter extends BaseAdapter {
		
		/**
		 * Returns 0 until an animal is chosen and data_filtered is set.
		 */
		public int getCount(){
			return (data_filtered != null ? data_filtered.size() : 0);
		}

		public Object getItem(int position){
			return null;
		}

		public long getItemId(int position){
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent){
			Data.Article article = data_filtered.elementAt(position);
			
			View view;
			if(convertView != null){
				view = convertView;
			}
			else{
				view = View.inflate(listview.getContext(), R.layout.gen_list_item, null);
			}
			// clickList relies on this id to find the tapped row's article.
			view.setId(position);
			
			// Get the text item and update:
			TextView item = (TextView)view.findViewById(R.id.text);
			item.setText(article.title);
			
			// Get the header item and set visibility and update:
			View v = view.findViewById(R.id.header);
			// Shows the title's first letter as a header above the first article of each section.
			if(article.firstInSection){
				((TextView)v).setText("" + article.title.charAt(0));
				v.setVisibility(View.VISIBLE);
			}
			else{
				v.setVisibility(View.GONE);
			}
			
			return view;
		}

		public Object[] getSections(){
			return null;
		}

		/**
		 * Negative sections clamp to 0 and sections above data_section_count to the last filtered
		 * index; others return the stored data index.
		 */
		public int getPositionForSection(int section){
			return (section > data_section_count ?
				data_filtered.size() - 1 : (section < 0 ? 0 : data_section_position[section]));
		}

		public int getSectionForPosition(int position) {
			return 0;
		}
		
	}
	
}

/*
 * Lets the user pick dog or cat, a breed and a gender, then shows either a top list or the full
 * list of matching names on the second page of a view flipper. The selection flags and breed
 * indexes are shared state: the click handlers update them together with the checkbox images, and
 * selectNameData turns them into the data_names and data_idx arrays that the list adapter reads.
 * The breed dialog is filled by populateBreedList. Each of its rows carries its breed index as its
 * view id, so a tap routes through onClick to clickBreedList. The back button and the back key
 * flip to the first page again.
 */
package com.brarobex.android.agria;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brarobex.android.util.Statistics;

import org.json.JSONArray;

public class Names extends Activity implements View.OnClickListener
{
	private static final String TAG = "Names";

	private ViewFlipper flipper = null;
	private ListView listview = null;
	private BaseAdapter adapter = null;
	private TextView toptext = null;
	private View btnback = null;
	private ImageView iconani = null;
	private ImageView icongen = null;
	
	private JSONArray data = null;
	
	/**
	 * The two animal flags are kept mutually exclusive by clickAnimal, and the three gender flags
	 * by clickGender; the starting choice is dog and female.
	 */
	private boolean animal_dog = true;
	private boolean animal_cat;
	/**
	 * Each animal keeps its own breed index into Data.breeds_cat or Data.breeds_dog, so switching
	 * animals restores that animal's earlier breed choice.
	 */
	private int breed_cat = 0;
	private int breed_dog = 0;
	private boolean gender_female = true;
	private boolean gender_male;
	private boolean gender_both;
	/**
	 * Dialog ids passed to showDialog and dismissDialog, and compared in onCreateDialog.
	 */
	private int DIALOG_DOG_BREEDS = 0;
	private int DIALOG_CAT_BREEDS = 1;

	/**
	 * data_names is the name array for the chosen animal, and data_idx holds indexes into it.
	 * While data_idx is null the list adapter reports zero rows.
	 */
	private String [] data_names;
	private short [] data_idx;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.names);
	
		flipper = (ViewFlipper)findViewById(R.id.ViewFlipper);
		listview = (ListView)findViewById(R.id.listview);
		adapter = new MyListAdapter();
		listview.setAdapter(adapter);
		toptext = (TextView)findViewById(R.id.toptext);
		toptext.setText(R.string.names_header);
		btnback = findViewById(R.id.btnback);
		iconani = (ImageView)findViewById(R.id.iconani);
		icongen = (ImageView)findViewById(R.id.icongen);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// A dialog is returned for any id, but only the two breed ids give it content and a title.
		Dialog dialog = new Dialog(this);
		
		if(id == DIALOG_DOG_BREEDS || id == DIALOG_CAT_BREEDS) {
			dialog.setContentView(R.layout.name_race_dialog);
			
			if(id == DIALOG_DOG_BREEDS)
				dialog.setTitle(R.string.names_title_dialog_breed_dog);
			else if(id == DIALOG_CAT_BREEDS)
				dialog.setTitle(R.string.names_title_dialog_breed_cat);

			LinearLayout linlay = (LinearLayout)dialog.findViewById(R.id.list);
			// The rows are built from whichever animal flag is set when the dialog is created.
			populateBreedList(linlay);
		}
		
		return dialog;
	}

	public void clickAnimal(View v)
	{
		int id = v.getId();
		ImageView iv_dog = (ImageView)findViewById(R.id.checkbox_animal_dog);
		ImageView iv_cat = (ImageView)findViewById(R.id.checkbox_animal_cat);
		TextView tv_breed = (TextView)findViewById(R.id.dropdown_breed_text);

		// Each branch runs only if the tapped option is not already selected, so tapping the
		// current choice again changes nothing.
		if(id == R.id.cbctrl_animal_dog && animal_dog == false) {
			animal_dog = true;
			animal_cat = false;
			iv_dog.setImageResource(R.drawable.checkbox_checked_namnsnurra);
			iv_cat.setImageResource(R.drawable.checkbox_unchecked_namnsnurra);
			// The breed text shows the remembered breed for the new animal, for example
			// Data.breeds_dog[breed_dog] when switching back to dog.
			tv_breed.setText(Data.breeds_dog[breed_dog].name);
			iconani.setImageResource(R.drawable.dog);
		} else if(id == R.id.cbctrl_animal_cat && animal_cat == false) {
			animal_dog = false;
			animal_cat = true;
			iv_dog.setImageResource(R.drawable.checkbox_unchecked_namnsnurra);
			iv_cat.setImageResource(R.drawable.checkbox_checked_namnsnurra);
			tv_breed.setText(Data.breeds_cat[breed_cat].name);
			iconani.setImageResource(R.drawable.cat);
		}
	}
	
	public void clickGender(View v)
	{
		int id = v.getId();
		ImageView iv_female = (ImageView)findViewById(R.id.checkbox_gender_female);
		ImageView iv_male = (ImageView)findViewById(R.id.checkbox_gender_male);
		ImageView iv_both = (ImageView)findViewById(R.id.checkbox_gender_both);

		if(id == R.id.cbctrl_gender_female && gender_female == false) {
			gender_female = true;
			gender_male = false;
			gender_both = false;
			iv_female.setImageResource(R.drawable.checkbox_checked_namnsnurra);
			iv_male.setImageResource(R.drawable.checkbox_unchecked_namnsnurra);
			iv_both.setImageResource(R.drawable.checkbox_unchecked_namnsnurra);
			icongen.setImageResource(R.drawable.female);
		} else if(id == R.id.cbctrl_gender_male && gender_male == false) {
			gender_female = false;
			gender_male = true;
			gender_both = false;
			iv_female.setImageResource(R.drawable.checkbox_unchecked_namnsnurra);
			iv_male.setImageResource(R.drawable.checkbox_checked_namnsnurra);
			iv_both.setImageResource(R.drawable.checkbox_unchecked_namnsnurra);
			icongen.setImageResource(R.drawable.masculin);
		} else if(id == R.id.cbctrl_gender_both && gender_both == false) {
			gender_female = false;
			gender_male = false;
			gender_both = true;
			iv_female.setImageResource(R.drawable.checkbox_unchecked_namnsnurra);
			iv_male.setImageResource(R.drawable.checkbox_unchecked_namnsnurra);
			iv_both.setImageResource(R.drawable.checkbox_checked_namnsnurra);
			// Resource 0 clears the gender icon, because "both" has no icon of its own.
			icongen.setImageResource(0);
		}
	}

	public void clickBreed(View v)
	{
		if(animal_dog)
			showDialog(DIALOG_DOG_BREEDS);
		else if(animal_cat)
			showDialog(DIALOG_CAT_BREEDS);
	}

	@Override
	public void onClick(View v)
	{
		// The activity is the click listener for every breed row in the dialog, so all those taps
		// come here.
		clickBreedList(v);
	}

	public void clickBreedList(View v)
	{
		int id = v.getId();
		TextView tv = (TextView)findViewById(R.id.dropdown_breed_text);
		
		if(animal_dog) {
			// The view id is the row index that populateBreedList set, so tapping the third row
			// gives id 2 and sets breed_dog to 2.
			breed_dog = id;
			tv.setText(Data.breeds_dog[id].name);
			dismissDialog(DIALOG_DOG_BREEDS);
		} else if(animal_cat) {
			breed_cat = id;
			tv.setText(Data.breeds_cat[id].name);
			dismissDialog(DIALOG_CAT_BREEDS);
		}
	}
	
	private void selectNameData(boolean top)
	{
		Data.Breed breed = null;
		
		if(animal_dog) {
			breed = Data.breeds_dog[breed_dog];
			data_names = Data.names_dog;
		} else if(animal_cat) {
			breed = Data.breeds_cat[breed_cat];
			data_names = Data.names_cat;
		}
		
		// Gender picks which list of the breed to use, and top picks the short or the full
		// variant. For example, cat, male and top gives data_names = Data.names_cat and data_idx =
		// the top_male list of Data.breeds_cat[breed_cat].
		if(gender_male) {
			if(top)
				data_idx = breed.top_male;
			else
				data_idx = breed.all_male;
		} else if(gender_female) {
			if(top)
				data_idx = breed.top_female;
			else
				data_idx = breed.all_female;
		} else if(gender_both) {
			if(top)
				data_idx = breed.top_both;
			else
				data_idx = breed.all_both;
		}
	}

	public void clickShowAll(View v)
	{
		Statistics.incrementStatistic(this, Statistics.STAT_NAME_LIST_VIEWED, 1);
		// Data must be selected before notifyDataSetChanged so that the adapter redraws from the
		// new arrays; showNext then reveals the list page.
		selectNameData(false);
		listview.scrollTo(0, 0);
		adapter.notifyDataSetChanged();
		
		toptext.setText("Alla namn");
		btnback.setVisibility(View.VISIBLE);
		iconani.setVisibility(View.VISIBLE);
		icongen.setVisibility(View.VISIBLE);
		flipper.showNext();
	}

	public void clickShowTop(View v)
	{
		Statistics.incrementStatistic(this, Statistics.STAT_NAME_TOPLIST_VIEWED, 1);
		// Same steps as clickShowAll, but with the short top list.
		selectNameData(true);
		listview.scrollTo(0, 0);
		adapter.notifyDataSetChanged();

		toptext.setText("Topplistan");
		btnback.setVisibility(View.VISIBLE);
		iconani.setVisibility(View.VISIBLE);
		icongen.setVisibility(View.VISIBLE);
		flipper.showNext();
	}
	
	void populateBreedList(LinearLayout linlay)
	{
		try {
			linlay.removeAllViews();

			Data.Breed[] breeds = null;

			if(animal_dog)
				breeds = Data.breeds_dog;
			else if(animal_cat)
				breeds = Data.breeds_cat;
			int count = breeds.length;
			for(int i = 0; i < count; i++) {
				Data.Breed b = breeds[i];

				
				// A separator goes before every row except the first, so n breeds give n-1
				// separators.
				if(i > 0)
					View.inflate(linlay.getContext(), R.layout.list_separator, linlay);
				TextView item;
				item = (TextView)View.inflate(linlay.getContext(), R.layout.names_list_item, null);

				// This id is the breed index that clickBreedList reads back.
				item.setId(i);
				item.setText(b.name);
				item.setOnClickListener(this);
				linlay.addView(item);
			}
		} catch(Exception e) {
			// Any exception is only logged, which can leave the dialog with the rows added so far.
			Log.e(TAG, e.getClass().getName() + " : " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void clickBack(View v)
	{
		goBack();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;

		do {
			// Back is consumed only while the list page is showing; on the first page the method
			// returns false and leaves the key unhandled here.
			if(keyCode == KeyEvent.KEYCODE_BACK && flipper.getDisplayedChild() > 0)
				goBack();
			else
				break;
			ret = true;
		} while(false);

	    return ret;
    }

	private void goBack()
	{
		// Does nothing on the first page, so the back button and the back key cannot flip past it.
		if(flipper.getDisplayedChild() > 0) {
			btnback.setVisibility(View.GONE);
			iconani.setVisibility(View.GONE);
			icongen.setVisibility(View.GONE);
			toptext.setText(R.string.names_header);
			flipper.showPrevious();
		}
	}

	
	/**
	 * Renders data_idx entries as names from data_names and adds a letter header where the first
	 * letter changes.
	 */
	private class MyListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			int count = 0;
			
			if(data_idx != null)
				count = data_idx.length;

			return count;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A row position maps through data_idx to a name, for example position 0 with
			// data_idx[0] = 17 shows data_names[17].
			String text = data_names[data_idx[position]];
			char firstChar = text.charAt(0);
			char previousChar = 0;
			
			if(position > 0)
				previousChar = data_names[data_idx[position - 1]].charAt(0);
			
			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = View.inflate(listview.getContext(), R.layout.gen_list_item, null);
			}
			
			// Views from convertView are reused, so the id, text and header visibility are all set
			// again for every row.
			view.setId(position);
			view.setClickable(false);
			TextView item;
			item = (TextView)view.findViewById(R.id.text);
			item.setText(text);

			// Long lists get a letter header wherever the first letter changes
			View v = view.findViewById(R.id.header);
			// Headers appear only for lists longer than 10 entries, and always on row 0 because
			// previousChar starts as 0.
			if(data_idx.length > 10 &&  previousChar != firstChar) {
				((TextView)v).setText("" + firstChar);
				v.setVisibility(View.VISIBLE);
			} else
				v.setVisibility(View.GONE);

			return view;
		}
	}
}

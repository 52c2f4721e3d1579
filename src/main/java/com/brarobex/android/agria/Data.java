/*
 * Loads the app's content into static fields and keeps local copies of downloaded files: articles
 * for horse, dog and cat from a bundled one-line JSON, localized name and breed lists from XML,
 * and a news XML carrying categories, a poll and an optional video author. load() must run first,
 * because it sets the context and cache directory that the other parts read, and its order
 * matters: news comes first since that feed sets the author that gates the video feed, then the
 * JSON, then the dog names and then the cat names. dataLoaded() reports whether all of this is
 * present and less than an hour old. Network reads go through cache(), which stores responses in
 * the cache directory and serves the file, and get(), which stops connecting for 30 seconds after
 * an exception. loadImage() shows a cached bitmap at once, or queues a job for a worker thread
 * that downloads, scales and optionally saves the image, then posts it back through the caller's
 * Handler.
 */
package com.brarobex.android.agria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@SuppressWarnings("PointlessBooleanExpression")
public class Data
{
	/**
	 * load() reads only the first line of this raw resource, so the whole JSON object must sit on
	 * a single line.
	 */
	public static final int DATA = R.raw.agria;
	static final String TAG = "Data";
	static final int ITEM_TYPE_PLAINTEXT = 0;
	static final int ITEM_TYPE_BOLDTEXT = 1;
	static final int ITEM_TYPE_BULLET = 2;
	static final int ITEM_TYPE_IMAGE = 3;
	/**
	 * One hour in milliseconds. It is the freshness limit in dataLoaded() and also the maximum age
	 * of the cached news and video files before cache() downloads them again.
	 */
	private static final long DATA_CACHE_TIME = (1*60*60*1000); // 1 hour
	/**
	 * Enclosing object needed to build the non-static inner classes (Article, Breed, News and the
	 * rest) from static code through instance.new.
	 */
	private static Data instance = new Data();
	/**
	 * Set only after every step of load() finishes without throwing; while it is still zero,
	 * dataLoaded() reports the data as stale.
	 */
	private static long dataLoadTime;
	/**
	 * Set by load(). cache() returns null while it is null, and loadImage() builds its file paths
	 * against it.
	 */
	static File froot = null;
	static Context mContext = null;
	/**
	 * Filled by the name XML handler when a document ends; parsing_dog_xml decides whether the dog
	 * pair or the cat pair receives the result.
	 */
	public static String[] names_dog, names_cat;
	public static Breed[] breeds_dog, breeds_cat;

	public static Vector<Article> data_dog, data_cat, data_horse;

	/**
	 * news_tried is set at the start of each load; news_failed is set when cache() returned no
	 * stream, and in that case dataLoaded() accepts missing news.
	 */
	public static boolean news_tried = false;
	public static boolean news_failed = false;
	/**
	 * Each inner vector holds one category's entries, and index i here matches the category name
	 * at index i of news_cats.
	 */
	public static Vector<Vector<News>> news_feed;
	public static Vector<String> news_cats;
	/**
	 * sdf_youtube parses the feed's timestamps and sdf_sweden formats them for display; their time
	 * zones are set in the static block.
	 */
	static SimpleDateFormat sdf_youtube = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static SimpleDateFormat sdf_sweden = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static Vector<Youtube> videos;
	/**
	 * Taken from the video element of the news XML; when it is non-null and the news loaded,
	 * load() also fetches the video feed.
	 */
	public static String videoauthor = null;
	/**
	 * Poll attributes and texts from the news XML; a later feed that lacks them leaves the earlier
	 * values in place.
	 */
	public static String pollID, pollSrc;
	public static String pollHeader, pollBody, pollYes, pollNo;

	static
	{
		// The 'Z' in the pattern is a literal character, so pinning GMT here is what makes feed
		// times read as UTC instead of the device's zone.
		sdf_youtube.setTimeZone(TimeZone.getTimeZone("GMT"));
		sdf_sweden.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
	}

	// ---------------- <Inner classes> ----------------

	class Article
	{
		String title;
		boolean firstInSection;

		Vector<Instruction> instructions = new Vector<Instruction>();
	}

	class Instruction
	{
		String title;
		/**
		 * Items are kept in the order they are parsed; one JSON bullets array becomes one Item per
		 * string.
		 */
		Vector<Item> items = new Vector<Item>();		
	}
	
	class Item
	{
		/**
		 * One of the ITEM_TYPE_ constants. value holds the text for the text and bullet types, and
		 * for images it holds the image name with its .jpg or .png suffix removed.
		 */
		int type;
		String value;

		public Item(int type)
		{
			this.type = type;
		}
	}
	
	public class News
	{
		String date;
		String header;
		String image;
		String title;
		String url;
		
	}

	public class Breed
	{
		String name;
		/**
		 * Each array comes from a comma-separated hex attribute in the name XML, where split()
		 * turns "001E" into 30; it is null when the attribute is missing or empty.
		 */
		short[] all_both;
		short[] all_male;
		short[] all_female;
		short[] top_both;
		short[] top_male;
		short[] top_female;
	}

	public class Youtube
	{
		String link, title, updated, image;
	}
	
	/**
	 * One queued image request: the target view, the URL, the cache name and an optional target
	 * size. It is its own Runnable so the worker can hand the bitmap to the caller's thread.
	 */
	private class ImageLoadItem implements Runnable
	{
		Handler handler;
		ImageView view;
		String url;
		String filename;
		boolean scale, saveScaled;
		int width, height;
		Bitmap bm;

		public ImageLoadItem(Handler handler, ImageView view, String url, String filename)
		{
			this.handler = handler;
			this.view = view;
			this.url = url;
			this.filename = filename;
		}

		/**
		 * Marks the job for downscaling to fit within width by height; saveScaled also stores the
		 * scaled JPEG under a size-specific cache name.
		 */
		public void scale(int width, int height, boolean saveScaled)
		{
			this.scale = true;
			this.width = width;
			this.height = height;
			this.saveScaled = saveScaled;
		}

		public void run()
		{
			// Runs on the Handler's thread after setBitmap posts this object.
			view.setImageBitmap(bm);
		}

		public void setBitmap(Bitmap bm)
		{
			// The field is assigned before the post, so run() uses the bitmap the worker decoded.
			this.bm = bm;
			handler.post(this);
		}
	}

	// ---------------- </Inner classes> ----------------

	static boolean dataLoaded()
	{
		// Stale once more than DATA_CACHE_TIME has passed since the last full load: loaded at time
		// t, this returns false from t plus 3,600,001 ms on.
		if(dataLoadTime + DATA_CACHE_TIME < System.currentTimeMillis())
			return false;
		if(names_dog == null)
			return false;
		if(names_cat == null)
			return false;
		if(breeds_dog == null)
			return false;
		if(breeds_cat == null)
			return false;
		if(data_horse == null)
			return false;
		if(data_dog == null)
			return false;
		if(data_cat == null)
			return false;
		// News counts as missing only when the last load tried it and did not mark it failed, so a
		// failed news fetch still lets the rest count as loaded.
		if(news_tried && !news_failed && (news_feed == null || news_cats == null))
			return false;
		return true;
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	static void load(Context context, String newsUrl, String newsFallback)
	{
		InputStream is;
		String data;
		
		// These two are set before anything else, because cache() needs froot and the breed
		// handler reads mContext for the localized all-breeds name.
		mContext = context;
		froot = context.getCacheDir();

		Log.i(TAG, froot.getAbsolutePath() + " : " + froot.exists());

		// An empty .nomedia file is created in the cache directory; if creating it fails, the
		// error is only logged and loading continues.
		File fnomedia = new File(froot, ".nomedia");
		if(!fnomedia.exists())
		{
			try
			{
				fnomedia.createNewFile();
			}
			catch(Exception e)
			{
				Log.e(TAG, "Write Cache : " + e.getClass().getName() + " : " + e.getMessage());
			}
		}

		try
		{
			// Download news XML and parse it

			news_tried = true;
			news_failed = false;
			is = cache(newsUrl, newsFallback, DATA_CACHE_TIME);
			if(is == null)
				news_failed = true;
			else
			{
				parseXmlNews(is);
				is.close();
			}

			// Must come after parseXmlNews, since that parse is what sets videoauthor from the
			// feed's video element.
			if(videoauthor != null && !news_failed)
			{
				is = cache("http://gdata.youtube.com/feeds/api/videos?author=" + videoauthor + "&orderby=updated&max-results=50&fields=entry%28title,updated,link[@rel=%27alternate%27],media:group%28media:thumbnail[@width=%27320%27]%29%29", videoauthor + "_youtube.xml", DATA_CACHE_TIME);
				// parseXmlYoutube ignores a null stream, so when the video feed is unavailable,
				// videos keeps its earlier contents.
				parseXmlYoutube(is);
				if(is != null)
					is.close();

				// news_feed gets no vector for this name, so news_cats ends one entry longer than
				// news_feed, and that extra last entry names the video list.
				news_cats.add("Video");
			}

			// Parse agria.json
			
			is = context.getResources().openRawResource(Data.DATA);
			// Only the first line is read, decoded as ISO-8859-1.
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
			data = br.readLine();
			br.close();
			is.close();
			parseJsonData(data);

			// Parse name files

			int res = R.raw.hundnamn;
			// Language 0 selects the _no variants of both names files; any other value uses the
			// default files.
			if(LanguageActivity.getActiveLang(context) == 0)
				res = R.raw.hundnamn_no;
			
			is = context.getResources().openRawResource(res);
			// endDocument of the handler reads this flag to choose the dog or the cat fields, so
			// it has to be set before each parse.
			parsing_dog_xml = true;
			parseXmlNameData(is);
			is.close();
			
			res = R.raw.kattnamn;
			if(LanguageActivity.getActiveLang(context) == 0)
				res = R.raw.kattnamn_no;
			
			is = context.getResources().openRawResource(res);
			parsing_dog_xml = false;
			parseXmlNameData(is);
			is.close();
			
			// Reached only if no step above threw; after a failure the previous time stays, so
			// dataLoaded() goes on judging the old data.
			dataLoadTime = System.currentTimeMillis();
			Log.e(TAG, "Data Loaded");
		}
		catch(Exception e)
		{
			// Exceptions are printed and swallowed; fields assigned before the failure keep their
			// new values.
			e.printStackTrace();
		}
	}

	private static void parseJsonData(String data)
	{
		if(data != null)
		{
			try
			{
				// The top-level value must be an object with horse, dog and cat arrays. If a key
				// is missing, getJSONArray throws: without "dog", data_horse is new but data_dog
				// and data_cat stay as they were.
				JSONTokener jt = new JSONTokener(data);
				JSONObject jsonobject = (JSONObject)jt.nextValue();
				data_horse = parseJsonData(jsonobject.getJSONArray("horse"));
				data_dog   = parseJsonData(jsonobject.getJSONArray("dog"));
				data_cat   = parseJsonData(jsonobject.getJSONArray("cat"));
			}
			catch(JSONException e)
			{
				Log.e(TAG, "parseJsonData : " + e.getClass().getName() + " : " + e.getMessage());				
				e.printStackTrace();
			}
		}
	}
		
	@SuppressWarnings("unchecked")
	private static Vector<Article> parseJsonData(JSONArray jsa)
	{
		// Returns null only for a null array. Otherwise it returns a vector, which may be only
		// partly filled if parsing stops on an exception, since each article and instruction is
		// added before its contents are read.
		Vector<Article> data = null;

		if(jsa != null)
		{
			data = new Vector<Article>();

			try
			{
				int articleCount = jsa.length();
				for(int i = 0; i < articleCount; i++)
				{
					Article article = instance.new Article();
					data.add(article);

					JSONObject jso_article = jsa.getJSONObject(i);
					article.title = jso_article.getString("title");

					JSONArray instructions = jso_article.getJSONArray("instructions");
					int instructionCount = instructions.length();
					for(int k = 0; k < instructionCount; k++)
					{
						Instruction instruction = instance.new Instruction();
						article.instructions.add(instruction);

						JSONObject jso_instruction = (JSONObject)instructions.get(k);
						instruction.title = jso_instruction.getString("title");
	
						JSONArray items = jso_instruction.getJSONArray("items");
						int itemCnt = items.length();
						for(int m = 0; m < itemCnt; m++)
						{
							JSONObject item = (JSONObject) items.get(m);

							// The keys of an item are handled in the order names() returns them;
							// text, style and name are read only as attributes of a type key.
							JSONArray names = item.names();
							int nameCnt = names.length();
							for(int p = 0; p < nameCnt; p++)
							{
								String name = names.getString(p);
								if(name.equals("bullets"))
								{
									JSONArray bullets = item.getJSONArray("bullets");
									int bulletCnt = bullets.length();
									for(int q = 0; q < bulletCnt; q++)
									{
										Item bullet = instance.new Item(ITEM_TYPE_BULLET);
										String b = bullets.getString(q);
										if(b != null)
											b = b.replace("\\n", "\n");
										bullet.value = b;
										instruction.items.add(bullet);
									}
								}
								else if(name.equals("type"))
								{
									String type = item.getString("type");
									String text = null, style = null, imgname = null;
									// An absent or JSON-null text, style or name leaves the local
									// variable null.
									if(!item.isNull(("text")))
										text = item.getString("text");
									if(!item.isNull(("style")))
										style = item.getString("style");
									if(!item.isNull(("name")))
										imgname = item.getString("name");
									if(type.equals("plaintext"))
									{
										// Only the exact style "bold" makes bold text; any other
										// style, or none, makes plain text.
										boolean bold = (style != null && style.equals("bold"));
										Item textitem;
										if(bold)
											textitem = instance.new Item(ITEM_TYPE_BOLDTEXT);
										else
											textitem = instance.new Item(ITEM_TYPE_PLAINTEXT);
										textitem.value = text;
										instruction.items.add(textitem);										
									}
									else if(type.equals("image"))
									{
										Item image = instance.new Item(ITEM_TYPE_IMAGE);
										// Removes one .jpg or .png suffix, so "dog1.jpg" becomes
										// "dog1" and "a.png" becomes "a".
										if(imgname.endsWith(".jpg"))
											imgname = imgname.substring(0, imgname.length() - 4);
										if(imgname.endsWith(".png"))
											imgname = imgname.substring(0, imgname.length() - 4);
										image.value = imgname;
										instruction.items.add(image);										
									}
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, e.getClass().getName() + " : " + e.getMessage());				
				e.printStackTrace();
			}
		}

		return data;
	}

	/**
	 * Chooses which static pair endDocument fills; load() sets it before each call.
	 */
	private static boolean parsing_dog_xml = false;
	private static void parseXmlNameData(InputStream xml)
	{
		if(xml != null)
		{
			try
			{
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				ContentHandler handler = new ContentHandler()
				{
					private boolean isKey = false;
					private boolean isValue = false;
					private String key = null;
					
					private Vector<String> names = new Vector<String>();
					private Vector<Breed> breeds = new Vector<Breed>();

					@Override
					public void characters(char[] ch, int start, int length) throws SAXException
					{
					}

					@Override
					public void endDocument() throws SAXException
					{
						// The collected lists are copied into arrays and published together when
						// the document ends, so a parse that throws midway leaves the previous
						// arrays in place.
						String[] nms = new String[names.size()];
						names.copyInto(nms);
						Breed[] bds = new Breed[breeds.size()];
						breeds.copyInto(bds);

						if(parsing_dog_xml)
						{
							names_dog = nms;
							breeds_dog = bds;
						}
						else
						{
							names_cat = nms;
							breeds_cat = bds;
						}
					}

					@Override
					public void endElement(String uri, String localName, String qName) throws SAXException
					{
					}

					@Override
					public void endPrefixMapping(String prefix) throws SAXException
					{
					}

					@Override
					public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
					{
					}

					@Override
					public void processingInstruction(String target, String data) throws SAXException
					{
					}

					@Override
					public void setDocumentLocator(Locator locator)
					{
					}

					@Override
					public void skippedEntity(String name) throws SAXException
					{
					}

					@Override
					public void startDocument() throws SAXException
					{
					}
					
					@SuppressWarnings("hiding")
					@Override
					public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
					{
						String tag = null;

						// Uses the local name and falls back to the qualified name, so tags match
						// whether or not the parser reports namespaces. For an nm element the code
						// stores the value of its first attribute, not its text.
						if(localName != null && localName.length() > 0)
							tag = localName;
						else if(qName != null && qName.length() > 0)
							tag = qName;
						
						// <nm>name</nm>
						if(tag.equals("nm"))
							names.addElement(atts.getValue(0));

						// <br nm="Australian Shepherd" tb="0018,0014,0027,0013,0034,001E,0017,0005,0038,0016" tm="0018,0013,0014,0027,0034,0017,0052,0007,0008,000F" tf="0014,0018,0034,0027,001E,0035,0013,0017,0026,0038" ab="0023,0029,001F,0022,0013,0012,0025,0018,0048,0039" am="0034,0022,0029,0013,0012,0017,0027,001F,001E,000B" af="0034,0022,0029,0013,001F,0012,0011,0017,001E,0007"/>
						else if(tag.equals("br"))
						{
							Breed breed = instance.new Breed();

							try
							{
								breed.name = atts.getValue("nm");
								// The first breed element gets the localized all-dogs or all-cats
								// string in place of its nm attribute, so index 0 of the breed
								// array is that whole-population entry.
								if(breeds.size() == 0)
								{
									if(parsing_dog_xml)
										breed.name = mContext.getResources().getString(R.string.names_all_dogs);
									else
										breed.name = mContext.getResources().getString(R.string.names_all_cats);
								}
								
								// A breed is added only after all six lists are set, so one whose
								// attribute handling throws is left out entirely.
								breed.top_both = split(atts.getValue("tb"));
								breed.top_male = split(atts.getValue("tm"));
								breed.top_female = split(atts.getValue("tf"));
								breed.all_both = split(atts.getValue("ab"));
								breed.all_male = split(atts.getValue("am"));
								breed.all_female = split(atts.getValue("af"));

								breeds.addElement(breed);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}

					@Override
					public void startPrefixMapping(String prefix, String uri) throws SAXException
					{
					}
				};
				xr.setContentHandler(handler);
				InputSource inputSource = new InputSource(xml);
				xr.parse(inputSource);
			}
			catch(Exception e)
			{
				Log.e(TAG, "Exception parsing XML", e);
			}
		}
	}

	private static void parseXmlNews(InputStream xml)
	{
		// Both lists are replaced before parsing, so a null stream or a failed parse leaves them
		// empty instead of holding older news.
		news_feed = new Vector<Vector<News>>();
		news_cats = new Vector<String>();

		if(xml != null)
		{
			try
			{
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Downloaded content: don't resolve external entities
				try
				{
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch(Exception e) {}
				ContentHandler handler = new ContentHandler()
				{
					private Vector<News> vnews = null;
					private News entry;
					
					private String value;

					@Override
					public void characters(char[] ch, int start, int length) throws SAXException
					{
						// Text can arrive in several chunks. Each non-blank trimmed chunk is
						// appended with a space and a newline between chunks, and value is cleared
						// after every end tag.
						String v = new String(ch, start, length).trim();
						if(v.length() == 0)
							v = null;
						if(v != null)
						{
							if(value == null)
								value = v;
							else
								value += " \n" + v;
						}
					}

					@Override
					public void endDocument() throws SAXException
					{
					}

					@Override
					public void endElement(String uri, String localName, String qName) throws SAXException
					{
						String tag = null;

						if(localName != null && localName.length() > 0)
							tag = localName;
						else if(qName != null && qName.length() > 0)
							tag = qName;

						// Text inside an entry fills its date, title or header; text outside any
						// entry is read as poll text.
						if(value != null && entry != null)
						{
							if(tag.equals("date"))
							{
								// A value of 19 or more characters keeps only its first 10, which
								// trims a date-and-time down to its date part; shorter values are
								// stored unchanged.
								if(value.length() >= 19)
									value = value.substring(0, 10);
								entry.date = value;
							}
							else if(tag.equals("title"))
								entry.title = value;
							else if(tag.equals("header"))
								entry.header = value;
						}

						if(value != null && entry == null)
						{
							if(tag.equals("pollheader"))
								pollHeader = value;
							else if(tag.equals("pollbody"))
								pollBody = value;
							else if(tag.equals("yes"))
								pollYes = value;
							else if(tag.equals("no"))
								pollNo = value;
						}

						if(tag.equals("entry"))
						{
							entry = null;
						}						
						
						value = null;
					}

					@Override
					public void endPrefixMapping(String prefix) throws SAXException
					{
					}

					@Override
					public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
					{
					}

					@Override
					public void processingInstruction(String target, String data) throws SAXException
					{
					}

					@Override
					public void setDocumentLocator(Locator locator)
					{
					}

					@Override
					public void skippedEntity(String name) throws SAXException
					{
					}

					@Override
					public void startDocument() throws SAXException
					{
					}
					
					@SuppressWarnings("hiding")
					@Override
					public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
					{
						String tag = null;

						if(localName != null && localName.length() > 0)
							tag = localName;
						else if(qName != null && qName.length() > 0)
							tag = qName;
						
						// Entry, image and a tags are handled only after the first category has
						// started, and image and a also need an entry to be open.
						if(vnews != null)
						{
							// <entry>
							if(tag.equals("entry"))
							{
								entry = instance.new News();
								vnews.addElement(entry);
							}
							// <image src="..." />
							else if(tag.equals("image"))
								entry.image = atts.getValue("src");
							// <a href="...">
							else if(tag.equals("a"))
								entry.url = atts.getValue("href");
						}
						
						// <category name="">
						if(tag.equals("category"))
						{
							// Each category starts a fresh vector and records its name at the same
							// index in news_cats.
							vnews = new Vector<News>();
							String cat = atts.getValue("name");
							news_feed.addElement(vnews);
							news_cats.addElement(cat);
						}

						if(tag.equals("video"))
							videoauthor = atts.getValue("author");
						
						if(tag.equals("poll"))
						{
							pollID = atts.getValue("id");
							pollSrc = atts.getValue("src");
						}
					}

					@Override
					public void startPrefixMapping(String prefix, String uri) throws SAXException
					{
					}
				};
				xr.setContentHandler(handler);
				InputSource inputSource = new InputSource(xml);
				xr.parse(inputSource);
			}
			catch(Exception e)
			{
				Log.e(TAG, "Exception parsing XML", e);
			}
		}
	}

	private static void parseXmlYoutube(InputStream xml)
	{
		if(xml != null)
		{
			try
			{
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Downloaded content: don't resolve external entities
				try
				{
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch(Exception e) {}
				ContentHandler handler = new ContentHandler()
				{
					private Youtube entry;
					
					private String value;

					@Override
					public void characters(char[] ch, int start, int length) throws SAXException
					{
						String v = new String(ch, start, length).trim();
						if(v.length() == 0)
							v = null;
						if(v != null)
						{
							// Chunks are joined with a single space here.
							if(value == null)
								value = v;
							else
								value += " " + v;
						}
					}

					@Override
					public void endDocument() throws SAXException
					{
					}

					@Override
					public void endElement(String uri, String localName, String qName) throws SAXException
					{
						String tag = null;

						if(localName != null && localName.length() > 0)
							tag = localName;
						else if(qName != null && qName.length() > 0)
							tag = qName;
						
						if(value != null && entry != null)
						{
							// Converts the UTC feed time into Stockholm local time as yyyy-MM-dd
							// HH:mm; if the value cannot be parsed, updated stays null.
							if(tag.equals("updated"))
							{
								try
								{
									Date d = sdf_youtube.parse(value);
									entry.updated = sdf_sweden.format(d);
								} catch(Exception e) {}
							}
							else if(tag.equals("title"))
								entry.title = value;
						}

						if(tag.equals("entry"))
						{
							entry = null;
						}						
						
						value = null;
					}

					@Override
					public void endPrefixMapping(String prefix) throws SAXException
					{
					}

					@Override
					public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
					{
					}

					@Override
					public void processingInstruction(String target, String data) throws SAXException
					{
					}

					@Override
					public void setDocumentLocator(Locator locator)
					{
					}

					@Override
					public void skippedEntity(String name) throws SAXException
					{
					}

					@Override
					public void startDocument() throws SAXException
					{
						// videos is replaced at the start of each parse, so only the entries of
						// the latest feed remain.
						videos = new Vector<Youtube>();
					}
					
					@SuppressWarnings("hiding")
					@Override
					public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
					{
						String tag = null;

						if(localName != null && localName.length() > 0)
							tag = localName;
						else if(qName != null && qName.length() > 0)
							tag = qName;
						
						// Link and thumbnail tags count only inside an entry, and only the link
						// with rel="alternate" is taken.
						if(entry != null)
						{
							if(tag.equals("link"))
							{
								String rel = atts.getValue("rel");
								String href = atts.getValue("href");
								if(rel != null && rel.equals("alternate"))
									entry.link = href;
							}
							// <thumbnail url="..." width="120" height="90" ...
							else if(tag.equals("thumbnail") || tag.equals("media:thumbnail"))
								entry.image = atts.getValue("url");
						}
						// <entry>
						else if(tag.equals("entry"))
						{
							entry = instance.new Youtube();
							videos.addElement(entry);
						}
					}

					@Override
					public void startPrefixMapping(String prefix, String uri) throws SAXException
					{
					}
				};
				xr.setContentHandler(handler);
				InputSource inputSource = new InputSource(xml);
				xr.parse(inputSource);
			}
			catch(Exception e)
			{
				Log.e(TAG, "Exception parsing XML", e);
			}
		}
	}

	/**
	 * Time in milliseconds before which get() makes no connection; it is moved 30 seconds ahead
	 * after an exception.
	 */
	private static long nextConnectTry = 0;
	
	private static InputStream cache(String url, String file, long cacheTime)
	{
		if(froot == null)
			return null;

		InputStream is = null;
		FileOutputStream fout = null;
		File f = new File(froot, file);

		// Rejects names whose canonical path falls outside the cache directory, such as names with
		// .. segments.
		if(!isInCacheDir(f))
		{
			Log.e(TAG, Data.class.getName() + " : cache() : invalid file name : " + file);
			return null;
		}

		// Downloads when the file is missing or older than cacheTime. With Integer.MAX_VALUE as
		// cacheTime, that age limit is about 24.9 days.
		try
		{
			// Download new version if cache time has expired
			if(!f.exists() || f.lastModified() < System.currentTimeMillis() - cacheTime)
			{
				is = get(url);

				if(is != null)
				{
					if(!f.getParentFile().exists())
						f.getParentFile().mkdirs();
	
					// The file is truncated before the copy; a failure mid-copy deletes the partial
					// file below, so it is not served as cache.
					fout = new FileOutputStream(f);
					// Copies in 4 KB blocks until read returns -1 at end of stream.
					byte[] buf = new byte[4096];
					while(true)
					{
						int r = is.read(buf, 0, buf.length);
						if(r < 0)
							break;
						fout.write(buf, 0, r);
					}
					fout.flush();
					fout.close();
					is.close();
					is = null;
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, Data.class.getName() + " : cache() : " + e.getClass().getName() + " : " + e.getMessage());
			// The partial file is deleted only if the failure came after the output file was
			// opened.
			if(fout != null && is != null)
			{
				try
				{
					fout.close();
					is.close();
				}
				catch(Exception e2) {}
				f.delete();
				is = null;
			}
		}

		// An existing file is served whatever the download did, so a failed refresh falls back to
		// the older copy, and a null URL only reads the cache because get() returns null for it.
		try
		{
			// If we have a cached file, use that
			if(f.exists())
				is = new FileInputStream(f);
		}
		catch(Exception e)
		{
			Log.e(TAG, Data.class.getName() + " : cache() 2 : " + e.getClass().getName() + " : " + e.getMessage());
		}

		return is;
	}

	private static boolean isInCacheDir(File f)
	{
		try
		{
			// The separator is appended so that a sibling directory whose name merely begins with
			// the cache directory's name fails the prefix test; any I/O error counts as outside.
			String base = froot.getCanonicalPath();
			if(!base.endsWith(File.separator))
				base += File.separator;
			return f.getCanonicalPath().startsWith(base);
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static InputStream get(String urlString)
	{
		// A plain GET with no request body.
		return get(urlString, "GET", null, null);
	}
	
	public static InputStream get(String urlString, String method, String requestContentType, byte[] requestData)
	{
		// Check for null URL 
		if(urlString == null)
			return null;
		
		InputStream is = null;
		
		// Don't reconnect to soon after an error
		long time = System.currentTimeMillis();
		// During the 30-second pause after an exception, every call returns null at once without
		// connecting.
		if(nextConnectTry < time)
		{
			try
			{
				URL url = new URL(urlString);
				HttpURLConnection urlcon = (HttpURLConnection)url.openConnection();
				urlcon.setRequestMethod(method);
				urlcon.setInstanceFollowRedirects(true);
				urlcon.setConnectTimeout(10000); // 10 seconds
				urlcon.setReadTimeout(60000); // 60 seconds
				
				// A body is written only when requestData is non-null, and the content type is
				// sent along with it.
				if(requestData != null)
				{
					urlcon.setDoOutput(true);
					urlcon.setRequestProperty("Content-Type", requestContentType);

					OutputStream os = urlcon.getOutputStream();
					os.write(requestData);
					os.close();
				}
	
				// Any status other than 200 gives null without starting the pause; only exceptions
				// start it.
				if(urlcon.getResponseCode() == HttpURLConnection.HTTP_OK)
					is = urlcon.getInputStream();
			}
			catch (Exception e)
			{
				nextConnectTry = time + 30000L;
				Log.e(TAG, Data.class.getName() + " : get() : " + e.getClass().getName() + " : " + e.getMessage());
			}
		}

		return is;
	}
	
	/**
	 * Parses comma-separated hex numbers, so "0018,001E" gives {24, 30}. An entry that fails to
	 * parse stays 0, and null or empty input gives null.
	 */
	private static short[] split(String short_list)
	{
		short[] list = null;
		if(short_list != null && short_list.length() > 0)
		{
			String[] str = short_list.split(",");
			list = new short[str.length];
			for(int i = 0; i < str.length; i++)
			{
				try
				{
					list[i] = Short.parseShort(str[i], 16);
				} catch(Exception e) {}
			}
		}
		return list;
	}

	static boolean loadImage(Handler handler, ImageView view, String url)
	{
		return loadImage(handler, view, url, false, 0, 0, false);
	}
	
	static boolean loadImage(Handler handler, ImageView view, String url, boolean scaleToFit, int pixelWidth, int pixelHeight, boolean saveScale)
	{
		// The cache filename is derived from the URL hash
		Bitmap image = null;
		
		// Masking to the low 32 bits gives an unsigned hex name; a hash of -1 becomes "ffffffff"
		// instead of "-1".
		String filename = Long.toString(url.hashCode()&0x00000000FFFFFFFFL, 16);
		File file = new File(froot, filename);
		// A missing file and a file that will not decode both fall through to queueing a job.
		if(file.exists())
			image = BitmapFactory.decodeFile(file.getAbsolutePath());
		if(image != null)
		{
			view.setImageBitmap(image);
			return true;
		}

		// Schedule a job to download and/or scale the image; the queue, the check set and the
		// worker field are shared with the worker under the queue's lock.
		synchronized(image_load_queue)
		{
			// The check set allows one pending job per URL; a URL already waiting or being
			// processed adds no new job.
			if(!image_load_queue_check.contains(url))
			{
				image_load_queue_check.add(url);
				ImageLoadItem item = instance.new ImageLoadItem(handler, view, url, filename);
				if(scaleToFit)
					item.scale(pixelWidth, pixelHeight, saveScale);
				image_load_queue.addLast(item);
			}
			// Starts a worker only when none is recorded as running.
			if(image_load_queue.size() > 0 && imageLoadThread == null)
			{
				imageLoadThread = new Thread(imageLoadRunnable);
				imageLoadThread.setDaemon(true);
				imageLoadThread.start();
			}
		}
		
		// false means the view has not been filled yet; a successful load fills it later through
		// the handler.
		return false;
	}

	private static LinkedList<ImageLoadItem> image_load_queue = new LinkedList<ImageLoadItem>();
	private static HashSet<String> image_load_queue_check = new HashSet<String>();
	private static Thread imageLoadThread = null;
	private static Runnable imageLoadRunnable = new Runnable()
	{
		public void run()
		{
			try
			{
				while(true)
				{
					ImageLoadItem item;
					synchronized(image_load_queue)
					{
						// Cleared under the lock once the queue is empty, so an item that
						// loadImage queues after this starts a new worker.
						if(image_load_queue.size() == 0)
						{
							imageLoadThread = null;
							break;
						}
						// Jobs run one at a time, in the order they were queued.
						item = image_load_queue.removeFirst();
					}

					Bitmap bm = null;
					InputStream is;
					String filename_scaled = null;
				
					if(item.scale)
					{
						// The prefix folds the requested size into the cache name, so each target
						// size gets its own scaled file; 200x150 on top of "1a2b" gives "5651a2b".
						// Only a scaled file already saved is read: no URL, so nothing is downloaded.
						filename_scaled = Integer.toString(120+95+item.width+item.height) + item.filename;
						is = cache(null, filename_scaled, Integer.MAX_VALUE);
						if(is != null)
						{
							bm = BitmapFactory.decodeStream(is);
							is.close();
						}
					}

					if(bm == null)
					{
						is = cache(item.url, item.filename, Integer.MAX_VALUE);
						if(is != null)
						{
							bm = BitmapFactory.decodeStream(is);
							is.close();
						}

						// Example of scale(): an 800 by 600 image fitted to 200 by 200 becomes 200
						// by 150.
						if(bm != null && item.scale)
						{
							bm = scale(bm, item.width, item.height);
							if(item.saveScaled)
								Data.saveBitmap(bm, filename_scaled, Bitmap.CompressFormat.JPEG, 85);
						}
					}
					
					// Nothing is posted when no bitmap could be obtained, so the view keeps
					// whatever it showed.
					if(bm != null)
						item.setBitmap(bm);

					synchronized(image_load_queue)
					{
						// The URL is removed after processing, so a later request for it can queue
						// again, for example after a failed download.
						image_load_queue_check.remove(item.url);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Overwrites the file. Errors are ignored, so a failed save only means a later request scales
	 * the image again.
	 */
	private static void saveBitmap(Bitmap bm, String filename, Bitmap.CompressFormat compressFormat, int quality)
	{
		try
		{
			File file = new File(froot, filename);
			FileOutputStream fout = new FileOutputStream(file, false);
			bm.compress(compressFormat, quality, fout);
			fout.flush();
			fout.close();
		}
		catch(Exception e)
		{
			
		}
	}

	private static Bitmap scale(Bitmap bm, int maxWidth, int maxHeight)
	{
		int imageWidth = bm.getWidth();
		int imageHeight = bm.getHeight();
		Log.i(TAG, "image : " + imageWidth + "x" + imageHeight);

		// Only shrinks: an image already within both limits is returned unchanged.
		if(imageWidth > maxWidth || imageHeight > maxHeight)
		{
			float widthRatio = ((float)imageWidth) / ((float)maxWidth);
			float heightRatio = ((float)imageHeight) / ((float)maxHeight);
			float imageRatio = ((float)imageWidth) / ((float)imageHeight);

			int scaledWidth, scaledHeight;

			// The side with the smaller overflow ratio sets the bound. For 600 by 800 into 200 by
			// 200, the ratios are 3 and 4, so the height becomes 200 and the width becomes
			// round(200 × 0.75) = 150.
			if(widthRatio < heightRatio)
			{
				scaledHeight = maxHeight;
				scaledWidth = Math.round(maxHeight * imageRatio);
			}
			else
			{
				scaledWidth = maxWidth;
				scaledHeight = Math.round(maxWidth / imageRatio);
			}
			
			Log.i(TAG, "scale to : " + maxWidth + "x" + maxHeight + " -> " + scaledWidth + "x" + scaledHeight);

			Bitmap scaledBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(scaledBitmap);
			// Enables bitmap filtering so the downscaled image is smoothed instead of
			// point-sampled.
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
			canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()), new Rect(0, 0, scaledWidth, scaledHeight), null);
			
			bm = scaledBitmap;
		}

		return bm;
	}

	public static int getDipPixels(Context context, int dips)
	{
		float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 3 dips at density 1.5 gives 4.5, plus 0.5 is 5.0, which
		// casts to 5.
		return (int)(dips * scale + 0.5f);
	}

	public static int getScreenWidth(Context context)
	{
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return display.getWidth();
	}

	public static int getScreenHeight(Context context)
	{
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return display.getHeight();
	}

	public static int getScreenSize(Context context)
	{
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// The shorter side, so a 480 by 800 display gives 480 in either orientation.
		return Math.min(width, height);
	}

}

/*
 * Converts a semicolon-separated file of name, gender, breed and count rows into an XML resource
 * of pet names per breed. process() reads every row and adds the count under the name in a Breed's
 * both map and in its male or female map, and does the same for an extra "%ALL%" breed. It writes
 * each distinct name once, in Swedish collation order, as an nm element, and keeps that position
 * in the static name_idx. Each breed then becomes a br element whose attributes list names as
 * hexadecimal indexes into that list. name_idx has to be filled before any getTop or getAlpha
 * call. main2 builds a similar file with a string-sorting method instead of these maps.
 */
package com.brarobex.android.agria;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class DataProcess
{
  /**
   * Maps each name to its position among the nm elements. StringIntMap.getTop and getAlpha read
   * it, so it is shared by every map and rebuilt on each process() call.
   */
  private static StringIntMap name_idx;

  /**
   * Breed and StringIntMap are inner classes, so the static methods need this enclosing object to
   * create them.
   */
  private static DataProcess instance = new DataProcess();

  public static void process(String in, String out)
  {
    Vector<String>      v_names = new Vector();
    HashSet<String>     m_names = new HashSet();
    Vector<String>      v_breed = new Vector();
    HashMap<String,Breed> m_breed = new HashMap();
    Breed               all = instance.new Breed();
    
    // The pseudo-breed totals every row across all breeds. It is listed in v_breed only so that
    // the name sort includes it; it is written on its own, ahead of the real breeds.
    all.name = "%ALL%";
    v_breed.addElement("%ALL%");

    try
    {
      BufferedReader br = new BufferedReader(new FileReader(in));
      PrintWriter    pw = new PrintWriter(out, "UTF-8");

      pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      pw.println("<data>");

      // Every call to process skips the first line, so the input must start with exactly one
      // header row.
      br.readLine(); // Skip header

      while (true)
      {
        String  line = br.readLine();

        if (line == null)
          break;

        line = line.trim();
        if (line.length() == 0) continue;
        // Columns are name, gender, breed and count. A row with fewer than four fields, or a count
        // that is not a number, throws into the catch below, and the run then ends without writing
        // the closing data tag.
        String str[] = line.split(";");

        String  name = str[0];
        String  gender = str[1].toLowerCase();
        String  breed = str[2];
        String  countstr = str[3];
        int     count = Integer.parseInt(countstr);

        // The set answers duplicate checks and the Vector keeps each name once, in first-seen
        // order; the later sort makes that order irrelevant.
        if (!m_names.contains(name))
        {
          m_names.add(name);
          v_names.addElement(name);
        }

        Breed   b = m_breed.get(breed);
        if (b == null)
        {
          b = instance.new Breed();
          b.name = breed;
          m_breed.put(breed, b);
          v_breed.addElement(breed);
        }

        b.both.add(name, count);
        all.both.add(name, count);
        // Only these four lower-cased gender values count as male; every other value, including an
        // empty one, goes to the female totals.
        if (gender.equals("hankatt") || gender.equals("kastr.hane") || gender.equals("hanhund") || gender.equals("hane"))
        {
          b.male.add(name, count);
          all.male.add(name, count);
        }
        else
        {
          b.female.add(name, count);
          all.female.add(name, count);
        }
      }

      // Convert list of names to sorted array.
      String  na[] = new String[v_names.size()];
      v_names.toArray(na);
      // Sorted with Swedish collation, so letters such as å, ä and ö land after z and not by their
      // code values.
      Arrays.sort(na, Collator.getInstance(new Locale("sv")));

      // Create map
      name_idx = instance.new StringIntMap();
      for (int i = 0; i < na.length; i++)
      {
        pw.println("<nm nm=\"" + na[i].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"/>");
        // The loop index becomes the name's number, so the n-th nm element written is the name
        // that index n refers to in every br attribute.
        name_idx.put(na[i], i);
      }

      // Create out list of breeds
      na = new String[v_breed.size()];
      v_breed.toArray(na);
      Arrays.sort(na, Collator.getInstance(new Locale("sv")));

      // Attribute meanings: tb, tm and tf hold the ten highest counts for both genders, male and
      // female; ab, am and af hold every name in alphabetical order.
      pw.println("<br" 
          + " nm=\"" + all.name.replaceAll("&", "&amp;") + "\""
          + " tb=\"" + all.getTopBoth(10) + "\""
          + " tm=\"" + all.getTopMale(10) + "\""
          + " tf=\"" + all.getTopFemale(10) + "\""
          + " ab=\"" + all.getAllBoth() + "\""
          + " am=\"" + all.getAllMale() + "\""
          + " af=\"" + all.getAllFemale() + "\""
          + "/>");

      for (int i = 0; i < na.length; i++)
      {
        Breed   b = m_breed.get(na[i]);
        // "%ALL%" is in the sorted list but not in m_breed, so it is skipped here because it was
        // already written above.
        if (b == null) continue;

        pw.println("<br" 
            + " nm=\"" + b.name.replaceAll("&", "&amp;") + "\""
            + " tb=\"" + b.getTopBoth(10) + "\""
            + " tm=\"" + b.getTopMale(10) + "\""
            + " tf=\"" + b.getTopFemale(10) + "\""
            + " ab=\"" + b.getAllBoth() + "\""
            + " am=\"" + b.getAllMale() + "\""
            + " af=\"" + b.getAllFemale() + "\""
            + "/>");
      }

      br.close();

      pw.println("</data>");

      pw.flush();
      pw.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
  }

  /**
   * Runs process once for the dog file and once for the cat file, each time with fixed input and
   * output paths.
   */
  public static void main(String args[])
  {
    String in, out;

    in = "C://Users//user//My Dropbox//Studio//Client//Content_xml//hundnamn_per ras_Sverige.csv";
    out = "C://Studio_Projects//Android//Client-Android//res//raw//hundnamn_per_ras_sverige.xml";
    process(in, out);

    in = "C://Users//user//My Dropbox//Studio//Client//Content_xml//kattnamn_per ras_Sverige.csv";
    out = "C://Studio_Projects//Android//Client-Android//res//raw//kattnamn_per_ras_sverige.xml";
    process(in, out);
  }

  /**
   * Writes the same kind of file as process, but it keys counts as "breed;gender;name" strings,
   * with gender m, f or b for both, and sorts them as plain strings.
   */
  public static void main2(String args[])
  {
    try
    {
      Vector<String>      v_names = new Vector();
      HashSet<String>     m_names = new HashSet();
      Vector<String>      v_ncnt = new Vector();
      HashMap<String,Integer>  m_ncnt = new HashMap();

      BufferedReader br = new BufferedReader(new FileReader("C://Users//user//My Dropbox//Studio//Client//Content_xml//hundnamn_per ras_Sverige.csv"));
      PrintWriter    pw = new PrintWriter("C://Studio_Projects//Android//Client-Android//res//raw//hundnamn_per_ras_sverige.xml", "UTF-8");

      pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      pw.println("<data>");

      br.readLine(); // Skip header

      while (true)
      {
        String  line = br.readLine();

        if (line == null)
          break;

        line = line.trim();
        if (line.length() == 0) continue;
        String str[] = line.split(";");

        String  name = str[0];
        String  gender = str[1].toLowerCase();
        String  breed = str[2];
        String  count = str[3];

        if (!m_names.contains(name))
        {
          m_names.add(name);
          v_names.addElement(name);
        }

        char    gen;
        if (gender.equals("hankatt") || gender.equals("kastr.hane") || gender.equals("hanhund") || gender.equals("hane"))
          gen = 'm';
        else
          gen = 'f';

        // Each row adds its count under four keys: its own gender and "b" within its breed, then
        // the same two under "%ALL%". A new key is also recorded in v_ncnt.
        String  key;
        int     val;

        // Current gender
        key = breed + ";" + "" + gen + ";" + name;
        val = 0;
        if (m_ncnt.containsKey(key))
        {
          val = m_ncnt.get(key); 
        }
        else
        {
          v_ncnt.addElement(key);
        }
        m_ncnt.put(key, val + Integer.parseInt(count));

        // Both genders
        key = breed + ";" + "" + "b;" + name;
        val = 0;
        if (m_ncnt.containsKey(key))
        {
          val = m_ncnt.get(key); 
        }
        else
        {
          v_ncnt.addElement(key);
        }
        m_ncnt.put(key, val + Integer.parseInt(count));

        // Current gender
        key = "%ALL%;" + gen + ";" + name;
        val = 0;
        if (m_ncnt.containsKey(key))
        {
          val = m_ncnt.get(key); 
        }
        else
        {
          v_ncnt.addElement(key);
        }
        m_ncnt.put(key, val + Integer.parseInt(count));

        // Both genders
        key = "%ALL%;b;" + name;
        val = 0;
        if (m_ncnt.containsKey(key))
        {
          val = m_ncnt.get(key); 
        }
        else
        {
          v_ncnt.addElement(key);
        }
        m_ncnt.put(key, val + Integer.parseInt(count));
      }

      // Convert list of names to sorted array.
      String  na[] = new String[m_names.size()];
      m_names.toArray(na);
      Arrays.sort(na);

      for (int i = 0; i < na.length; i++)
        pw.println("<nm nm=\"" + na[i].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"/>");

      String  ni[] = new String[v_ncnt.size()];
      v_ncnt.toArray(ni);

      // Find name index
      for (int i = 0; i < ni.length; i++)
      {
        String  key = ni[i];
        int     cnt = m_ncnt.get(key);
        String  str[] = key.split(";");
        String  breed = str[0];
        String  gen = str[1];
        String  name = str[2];
        // Storing 1000000 minus the count makes the ascending string sort put larger counts first.
        // A count of 12 gives "999988" and a count of 5 gives "999995", and "999988" sorts before
        // "999995". The trick depends on the strings having the same length.
        String  count = "" + (1000000 - cnt);
        int     nameidx;

        // A linear search for the name's position in the sorted na array; this position is the
        // index that nm order defines.
        for (nameidx = 0; nameidx < na.length; nameidx++)
        {
          if (name.equals(na[nameidx])) break;
        }

        ni[i] = breed + ";" + gen + ";" + count + ";"  + nameidx;
      }

      // After sorting, the keys are grouped by breed, then by gender in the order b, f, m, then by
      // falling count.
      Arrays.sort(ni);

      String  breed = "";
      String  gen = "";
      String  name = "";
      String  info = "";

      // Walks the sorted keys and adds hex name indexes to name until the gender or breed changes.
      // It then closes that gender as an attribute such as m="3,1a" and, when the breed changes,
      // prints the br element.
      for (int i = 0; i < ni.length; i++)
      {
        String  str[] = ni[i].split(";");
        String  n = str[3];

        String  s = str[0];
        String  g = str[1];

        // New breed
        if (!breed.equals(s))
        {
          // Close previous gender
          if (name.length() > 0)
          {
            info += " " + gen + "=\"" + name + "\"";
          }
          // Init new gender
          gen = g;
          // Starts a new list with this row's name index written in hexadecimal, for example 26
          // becomes "1a".
          name = Integer.toString(Integer.parseInt(n), 16);

          // Close previous breed
          if (breed.length() > 0)
          {
            pw.println("<br nm=\"" + breed.replaceAll("&", "&amp;") + "\"" + info +  "/>");
          }

          // Init new breed
          info = "";
          breed = s;
        }
        else if (!gen.equals(g))
        {
          // Close previous gender
          if (name.length() > 0)
          {
            info += " " + gen + "=\"" + name + "\"";
          }
          // Init new gender
          gen = g;
          name = Integer.toString(Integer.parseInt(n), 16);
        }
        else
        {
          name += "," + Integer.toString(Integer.parseInt(n), 16);
        }
      }

      // Close final gender
      if (name.length() > 0)
      {
        info += " " + gen + "=\"" + name + "\"";
      }

      // Close final breed
      if (breed.length() > 0)
      {
        pw.println("<br nm=\"" + breed.replaceAll("&", "&amp;") + "\"" + info +  "/>");
      }

      br.close();

      pw.println("</data>");

      pw.flush();
      pw.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
  }
  
  /**
   * Holds one breed's counts per name for both genders together, males only and females only. The
   * getTop methods return the most common names and the getAll methods return every name
   * alphabetically.
   */
  private class Breed
  {
    String name;
    StringIntMap  both = new StringIntMap();
    StringIntMap  male = new StringIntMap();
    StringIntMap  female = new StringIntMap();
    
    public String getTopBoth(int count) { return both.getTop(count); }
    public String getTopMale(int count) { return male.getTop(count); }
    public String getTopFemale(int count) { return female.getTop(count); }
    public String getAllBoth() { return both.getAlpha(); }
    public String getAllMale() { return male.getAlpha(); }
    public String getAllFemale() { return female.getAlpha(); }
  }
  
  /**
   * Acts as a name-to-count table and also as the comparator that orders its own keys by falling
   * count.
   */
  public class StringIntMap implements Comparator<String>
  {
    private HashMap<String,Integer>  map = new HashMap<String,Integer>();
    
    public void put(String key, int val)
    {
      map.put(key, val);
    }
    
    public void add(String key, int val)
    {
      int old = 0;
      if (map.containsKey(key))
        old = map.get(key);
      map.put(key, old + val);
    }

    /**
     * An absent key returns -1 instead of throwing.
     */
    public int get(String key)
    {
      int val = -1;
      if (map.containsKey(key))
        val = map.get(key);
      return val;
    }

    public String[] getListAlphaSorted()
    {
      String[] names = new String[map.size()];
      Set<String> set = map.keySet();
      set.toArray(names);
      Arrays.sort(names, Collator.getInstance(new Locale("sv")));
      return names;
    }

    /**
     * Sorts with this object as the comparator, so the most counted names come first. The order
     * among names with equal counts is not defined by the code.
     */
    public String[] getListCountSorted()
    {
      String[] names = new String[map.size()];
      Set<String> set = map.keySet();
      set.toArray(names);
      Arrays.sort(names, this);
      return names;
    }
    
    /**
     * Takes at most count names. With only 3 names present and count 10, the loop stops at 3,
     * giving for example "4,0,1f".
     */
    public String getTop(int count)
    {
      StringBuilder sb = new StringBuilder();
      String[] top = getListCountSorted();
      if (top.length < count) count = top.length;
      for (int i = 0; i < count; i++)
      {
        if (i > 0) sb.append(',');
        // Needs name_idx from the current process() run. A name that is missing from it would be
        // written as "-1".
        sb.append(Integer.toString(name_idx.get(top[i]), 16));
      }
      return sb.toString();
    }
    
    public String getAlpha()
    {
      StringBuilder sb = new StringBuilder();
      String[] list = getListAlphaSorted();
      for (int i = 0; i < list.length; i++)
      {
        if (i > 0) sb.append(',');
        sb.append(Integer.toString(name_idx.get(list[i]), 16));
      }
      return sb.toString();
    }

    /**
     * Compares in descending order because it subtracts object1's count from object2's.
     */
    @Override
    public int compare(String object1, String object2)
    {
      int count1 = get(object1);
      int count2 = get(object2);
      return count2 - count1;
    }
  }
}

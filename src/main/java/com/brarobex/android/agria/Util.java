/*
 * Static helpers for sizing a top bar title beside a back button, for formatting numbers and
 * durations for display, for a shared growable big-endian byte buffer (the baio functions), for
 * reading lines from a UTF-8 stream and for parsing values from Properties. The baio functions
 * share baio_data and baio_ptr as static state, so only one buffer is in use at a time: set it or
 * write into it, read, then take it out with baio_getData, which resets the state. Variants
 * without a ptr argument work at baio_ptr and advance it, while ptr-taking variants leave the
 * cursor alone. Strings in the buffer are a two-byte length followed by the encoded bytes.
 */
package com.brarobex.android.agria;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Util {

  /**
   * Sizes the top bar title next to a back button whose text is about to become buttonText.
   * centredTitleLeft is the left edge of a centred title, and buttonRight is the button's right
   * edge after the text swap plus a margin. If a centred title would overlap the button, the title
   * is narrowed to the space right of the button and left-aligned.
   */
  static void updateTopBarBackButton(Context context, TextView topBarText, TextView button, String buttonText) {
    Rect rect = new Rect();

    String oldButtonText = button.getText().toString();
    String topText = topBarText.getText().toString();
    // rect is reused for three measurements; each getTextBounds call overwrites it, so each width
    // is saved to a local first.
    topBarText.getPaint().getTextBounds(topText, 0, topText.length(), rect);

    int titleWidth = rect.width();
    button.getPaint().getTextBounds(oldButtonText, 0, oldButtonText.length(), rect);
    int oldButtonWidth = rect.width();

    int screenWidth = Data.getScreenWidth(context);
    int centredTitleLeft = (screenWidth-titleWidth)/2;

    int margin = Data.getDipPixels(context.getApplicationContext(), 10);
    button.getPaint().getTextBounds(buttonText, 0, buttonText.length(), rect);
    // Example: right edge 120, margin 15, old text 40 wide and new text 60 wide give 120+15-40+60
    // = 155.
    int buttonRight = button.getRight() + margin - oldButtonWidth + rect.width();
    
    // Example: on a 480-wide screen a 200-wide title starts at 140 when centred; with buttonRight
    // 155 it is narrowed to 325 and left-aligned.
    if(centredTitleLeft <= buttonRight) {
      topBarText.setWidth(screenWidth - buttonRight);
      topBarText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
    } else {
      topBarText.setWidth(screenWidth);
      topBarText.setGravity(Gravity.CENTER);
    }

    // Set last because getRight and the old text width above must describe the button before the
    // change.
    button.setText(buttonText);
  }

  /**
   * Scales val by powers of 1000 to G, M or K. Decimals depend on the integer part: two below 10,
   * one below 100, none from 100 up, truncated rather than rounded. Values under 1000, including
   * negatives, come back with a trailing space in place of a unit. Examples: 1234567 gives g=1 and
   * i/10000=23, so "1.23 M"; 45600 gives "45.6 K"; 2000 gives "2 K".
   */
  public static String getHumanReadablePrefix(int val) {
    String r = "";
    if(val >= 1000000000) {
      int g = val/1000000000;
      int i = val - (g*1000000000);
      r += g;
      if(i > 0) {
        if(g < 10) {
          // The zero pad keeps the place value: for 1050000000, i/10000000 is 5, so the result is
          // "1.05 G", not "1.5 G".
          r += "."+((i/10000000) < 10 ? "0" : "")+(i/10000000);
        } else if(g < 100) {
          r += "."+(i/100000000);
        }
      }
      r += " G";
    } else if(val >= 1000000) {
      int g = val/1000000;
      int i = val - (g*1000000);
      r += g;
      if(i > 0) {
        if(g < 10) {
          r += "."+((i/10000) < 10 ? "0" : "")+(i/10000);
        } else if(g < 100) {
          r += "."+(i/100000);
        }
      }
      r += " M";
    } else if(val >= 1000) {
      int g = val/1000;
      int i = val - (g*1000);
      r += g;
      if(i > 0) {
        if(g < 10) {
          r += "."+((i/10) < 10 ? "0" : "")+(i/10);
        } else if(g < 100) {
          r += "."+(i/100);
        }
      }
      r += " K";
    } else {
      r += val+" ";
    }

    return r;
  }

  /**
   * Units pair by index with the lengths below. The last pair (length 1 ms) lies beyond resolution
   * 5 used by getHumanReadableTimeWDHMS, so leftover milliseconds are dropped there.
   */
  private static char[] human_time_units = { 'W', 'D', 'h', 'm', 's', 'm' };
  private static long[] human_time_unit_length = { 7*24*60*60*1000, 24*60*60*1000, 60*60*1000, 60*1000, 1000, 1 };

  public static String getHumanReadableTimeWDHMS(long millis) {
    return getHumanReadable(millis, human_time_units, human_time_unit_length, 5);
  }

  /**
   * Greedy breakdown over the first resolution units: each unit that fits emits its whole count
   * and letter, then its share is subtracted from millis. Units that do not fit are skipped, so an
   * input below the smallest unit used gives "". resolution must not exceed either array's length.
   * Example: 90061000 gives "1D 1h 1m 1s".
   */
  public static String getHumanReadable(long millis, char[] unit, long[] length, int resolution) {
    StringBuffer sb = new StringBuffer();
    for(int i=0; i<resolution; i++) {
      char u = unit[i];
      long l = length[i];
      if(millis >= l) {
        int c = (int)(millis/l);
        if(sb.length() > 0) {
          sb.append(' ');
        }
        sb.append(c);
        sb.append(u);
        millis -= c*l;
      }
    }

    return sb.toString();
  }

  /**
   * Prints "time: 6m 52s": 412990 is below an hour, six minutes leave 52990, 52 seconds leave 990,
   * which is dropped.
   */
  public static void main(String[] args) {
    System.out.println("time: "+getHumanReadableTimeWDHMS(412990));
  }

  /**
   * Capacity allocated when a write finds no buffer.
   */
  private static final int BAIO_INITIAL_SIZE = 200;

  private static byte[] baio_data;
  /**
   * Cursor shared by every call without a ptr argument.
   */
  private static int baio_ptr;

  public static void baio_setData(byte[] data) {
    baio_data = data;
    baio_ptr = 0;
  }

  /**
   * Returns either a copy of the first baio_ptr bytes or the whole backing array, including
   * unwritten capacity. Either way the shared state is cleared, so later reads need a new
   * baio_setData.
   */
  public static byte[] baio_getData(boolean trim) {
    byte[] b;
    if(trim) {
      b = new byte[baio_ptr];
      System.arraycopy(baio_data, 0, b, 0, baio_ptr);
    } else {
      b = baio_data;
    }
    baio_reset();
    return b;
  }

  public static int baio_getPtr() {
    return baio_ptr;
  }

  public static void baio_setPtr(int ptr) {
    baio_ptr = ptr;
  }

  public static void baio_reset() {
    baio_data = null;
    baio_ptr = 0;
  }

  /**
   * Moves the cursor without touching the data; a later read beyond the array throws
   * ArrayIndexOutOfBoundsException.
   */
  public static void baio_skip(int bytes) {
    baio_ptr += bytes;
  }

  // Allocates the buffer on first use and doubles it when nearly full
  private static void baio_assert(int count) {
    if(baio_data == null) {
      baio_data = new byte[BAIO_INITIAL_SIZE];
    } else if(baio_ptr+count >= baio_data.length) {
      // Capacity doubles, 200 to 400 to 800, and only the bytes before the cursor are copied
      // across.
      byte[] b = new byte[baio_data.length << 1];
      System.arraycopy(baio_data, 0, b, 0, baio_ptr);
      baio_data = b;
    }
  }

  public static int baio_readByte() {
    int t = baio_readByte(baio_ptr);
    ++baio_ptr;
    return t;
  }

  public static int baio_readByte(int ptr) {
    // Masking with 0xFF yields 0 to 255 rather than a signed byte.
    return baio_data[ptr]&0xFF;
  }

  public static int baio_readByte(byte[] buf, int ptr) {
    return buf[ptr]&0xFF;
  }

  public static int baio_readShort() {
    int t = baio_readShort(baio_ptr);
    baio_ptr += 2;
    return t;
  }

  public static int baio_readShort(int ptr) {
    byte[] buf = baio_data;
    // Big-endian and unsigned: bytes 0x12, 0x34 give 0x1234, always in 0 to 65535.
    return (buf[ptr++]&0xFF)<<8 | (buf[ptr]&0xFF);
  }

  public static int baio_readShort(byte[] buf, int ptr) {
    return (buf[ptr++]&0xFF)<<8 | (buf[ptr]&0xFF);
  }

  public static int baio_readInt24() {
    int t = baio_readInt24(baio_ptr);
    baio_ptr += 3;
    return t;
  }

  public static int baio_readInt24(int ptr) {
    return baio_readInt24(baio_data, ptr);
  }

  public static int baio_readInt24(byte[] buf, int ptr) {
    int i24 = (buf[ptr++]&0xFF)<<16 | (buf[ptr++]&0xFF)<<8 | (buf[ptr]&0xFF);
    // Sign-extends from bit 23: 0xFFFFFF becomes -1 and 0x800000 becomes -8388608.
    if((i24&0x800000) > 0) {
      i24 |= 0xFF000000;
    }
    return i24;
  }

  public static int baio_readInt() {
    int t = baio_readInt(baio_ptr);
    baio_ptr += 4;
    return t;
  }

  public static int baio_readInt(int ptr) {
    byte[] buf = baio_data;
    return (buf[ptr++]&0xFF)<<24 | (buf[ptr++]&0xFF)<<16 | (buf[ptr++]&0xFF)<<8 | (buf[ptr]&0xFF);
  }

  public static int baio_readInt(byte[] buf, int ptr) {
    return (buf[ptr++]&0xFF)<<24 | (buf[ptr++]&0xFF)<<16 | (buf[ptr++]&0xFF)<<8 | (buf[ptr]&0xFF);
  }

  public static long baio_readLong(byte[] buf, int ptr) {
    // Each byte is widened to long before shifting, since an int shift uses only the low five bits
    // of the count and shifts of 32 and up would wrap.
    return ((long)(buf[ptr++]&0xFF)<<56) |
           ((long)(buf[ptr++]&0xFF)<<48) |
           ((long)(buf[ptr++]&0xFF)<<40) |
           ((long)(buf[ptr++]&0xFF)<<32) |
           ((long)(buf[ptr++]&0xFF)<<24) |
           ((long)(buf[ptr++]&0xFF)<<16) |
           ((long)(buf[ptr++]&0xFF)<<8) |
           ((long)(buf[ptr]&0xFF));
  }

  /**
   * Saves and restores the cursor, so reading at an offset leaves the relative position unchanged.
   */
  public static String baio_readUTF(int ptr) throws IOException {
    int t = baio_ptr;
    baio_ptr = ptr;
    String s = baio_readUTF();
    baio_ptr = t;
    return s;
  }

  /**
   * Reads the two-byte length, then decodes until that many bytes are consumed: a lead byte in the
   * 0xC0 family takes one continuation byte and one in the 0xE0 family takes two. The format
   * matches baio_writeUTF.
   */
  public static String baio_readUTF() throws IOException {
    StringBuffer sb = new StringBuffer();
    int bytes = baio_readShort();
    int stop = baio_ptr + bytes;
    while(baio_ptr < stop) {
      int b = baio_readByte();
      if(b > 127) {
        int b2 = baio_readByte();
        if((b&0xE0) == 0xC0) {
          b = (char)(((b&0x1C)<<6) | ((b&0x3)<<6) | (b2&0x3F));
        } else if((b&0xF0) == 0xE0) {
          int b3 = baio_readByte();
          b = (char)(((b&0xF)<<12) | ((b2&0x3F)<<6) | (b3&0x3F));
        } else if((b&0xF7) == 0xF0) {
          baio_ptr += 2;
        }
      }
      sb.append((char)b);
    }
    return sb.toString();
  }

  public static void baio_writeByte(int value) {
    baio_writeByte(baio_ptr, value);
    ++baio_ptr;
  }

  public static void baio_writeByte(int ptr, int value) {
    baio_assert(1);
    baio_data[ptr] = (byte)value;
  }

  public static void baio_writeShort(int value) {
    baio_writeShort(baio_ptr, value);
    baio_ptr += 2;
  }

  public static void baio_writeShort(int ptr, int value) {
    baio_assert(2);
    byte[] buf = baio_data;
    buf[ptr++] = (byte)(value>>8);
    buf[ptr]   = (byte)value;
  }

  public static void baio_writeInt24(int value) {
    baio_writeInt24(baio_ptr, value);
    baio_ptr += 3;
  }

  public static void baio_writeInt24(int ptr, int value) {
    baio_assert(3);
    byte[] buf = baio_data;
    buf[ptr++] = (byte)(value>>16);
    buf[ptr++] = (byte)(value>>8);
    buf[ptr]   = (byte)value;
  }

  public static void baio_writeInt(int value) {
    baio_writeInt(baio_ptr, value);
    baio_ptr += 4;
  }

  public static void baio_writeInt(int ptr, int value) {
    baio_assert(4);
    byte[] buf = baio_data;
    buf[ptr++] = (byte)(value>>24);
    buf[ptr++] = (byte)(value>>16);
    buf[ptr++] = (byte)(value>>8);
    buf[ptr]   = (byte)value;
  }

  /**
   * chars up to 127 take one byte, up to 2047 two, and all others three, since a char never
   * exceeds 65535. Example: "é" (0xE9) writes 0xC3 0xA9 after the prefix.
   */
  public static void baio_writeUTF(String str) {
    int t_baio_ptr = baio_ptr;
    // Length placeholder, filled in once the encoded size is known
    baio_writeShort(0);
    for(int i=0; i<str.length(); i++) {
      char c = str.charAt(i);
      if(c <= 127) {
        baio_writeByte(c);
      } else if(c <= 2047) {
        baio_writeByte(0xC0|(c>>6&0x1F));
        baio_writeByte(0x80|(c&0x3F));
      } else if(c <= 65535) {
        baio_writeByte(0xE0|(c>>12));
        baio_writeByte(0x80|(c>>6&0x3F));
        baio_writeByte(0x80|(c&0x3F));
      }
    }
    // The length excludes the two prefix bytes: for "é" the cursor moved 4, giving 2. The absolute
    // write leaves the cursor after the string.
    baio_writeShort(t_baio_ptr, baio_ptr-t_baio_ptr-2);
  }

  /**
   * Characters below 32, including carriage return and tab, are dropped, and the line is trimmed.
   * Returns null only when the stream ends with no kept characters; an empty line before the end
   * gives "".
   */
  public static String utf8_readLine(InputStream inStream) throws IOException {
    int c;
    StringBuffer sb = new StringBuffer();
    boolean eof = false;
    while(true) {
      c = utf8_readChar(inStream);
      if(c < 0) {
        eof = true;
        break;
      } else if(c == '\n') {
        break;
      } else if(c >= 32) {
        sb.append((char)c);
      }
    }
    String line = null;
    if(sb.length() > 0 || !eof) {
      line = sb.toString().trim();
    }
    return line;
  }

  /**
   * Returns -1 both at end of stream and when the stream ends partway through a multi-byte
   * character.
   */
  public static int utf8_readChar(InputStream inStream) throws IOException {
    int chr = 0;
    int b = inStream.read();
    if(b < 0) {
      chr = -1;
    } else if(b <= 127) {
      chr = b;
    } else {
      int b2 = inStream.read();
      if(b2 < 0) {
        chr = -1;
      } else if((b&0xE0) == 0xC0) {
        chr = ((b&0x1C)<<6) | ((b&0x3)<<6) | (b2&0x3F);
      } else if((b&0xF0) == 0xE0) {
        int b3 = inStream.read();
        if(b3 < 0) {
          chr = -1;
        } else {
          chr = ((b&0xF)<<12) | ((b2&0x3F)<<6) | (b3&0x3F);
        }
      } else if((b&0xF7) == 0xF0) {
        inStream.read();
        inStream.read();
      }
    }
    return chr;
  }

  /**
   * A missing key gives null after printing the key to standard output.
   */
  public static String property_get(Properties p, String key) {
    String value = p.getProperty(key);
    if(value == null) {
      System.out.println(Util.class.getName()+" : COULD NOT FIND PROPERTY : "+key);
    }
    return value;
  }

  /**
   * A missing key gives 0; a non-numeric value throws NumberFormatException from parseInt.
   */
  public static int property_getInt(Properties p, String key) {
    int v = 0;
    String value = property_get(p, key);
    if(value != null) {
      v = Integer.parseInt(value);
    }
    return v;
  }

  public static String [] property_getArray(Properties p, String key, String delim) {
    String str = property_get(p, key);
    return property_getArray(str, delim);
  }

  /**
   * delim is a regular expression for String.split, so trailing empty pieces are dropped. Null
   * input gives null, and any exception is printed with null returned.
   */
  public static String [] property_getArray(String str, String delim) {
    String [] array = null;
    try {
      if(str != null) {
        array = str.split(delim);
        for(int i=array.length; --i >= 0;) {
          array[i] = array[i].trim();
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
    return array;
  }

  public static int [] property_getIntArray(Properties p, String key, String delim) {
    String str = property_get(p, key);
    return property_getIntArray(str, delim);
  }

  /**
   * If an element fails to parse, the exception is printed and the array is still returned. It is
   * filled from the end backwards, so entries below the failing index stay 0.
   */
  public static int [] property_getIntArray(String str, String delim) {
    int [] array = null;
    try {
      if(str != null) {
        String [] s = str.split(delim);
        array = new int[s.length];
        for(int i=s.length; --i >= 0;) {
          array[i] = Integer.parseInt(s[i].trim());
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
    return array;
  }
}

/*
 * Fetches a URL with a blocking HTTP GET and returns the body as a String or byte array. Timeouts,
 * redirect following and User-Agent are static settings that every later request shares. getString
 * and getData both go through httpGet, which opens an HttpURLConnection, reads the body only for a
 * 200 response and converts it to the requested form. Exceptions are logged and swallowed, so
 * callers get null rather than an exception.
 */
package com.brarobex.android.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings({"unused"})
public class HttpLoader
{
    static final String TAG = HttpLoader.class.getSimpleName();
    private final static boolean DEBUG = true;

    // Selectors for httpGet's type argument, choosing whether the body comes back as a String, a
    // byte array, the open stream, or an HttpResponse holder.
    public static final int RETURN_STRING = 0;
    public static final int RETURN_BYTES = 1;
    public static final int RETURN_STREAM = 2;
    public static final int RETURN_HTTP_RESPONSE = 3;

    // When null, this class sets no User-Agent header.
    private static String useragent = null;
    // Timeouts go straight to HttpURLConnection, where 0 means wait without limit; like the other
    // static settings they apply to every later request.
    private static int timeoutConnectMillis = 10000;
    private static int timeoutReadMillis = 10000;
    private static boolean followRedirects = true;
    private static int maxRedirects = 3;

    public static void setTimeoutConnectMillis(int millis)
    {
        timeoutConnectMillis = millis;        
    }

    public static void setTimeoutReadMillis(int millis)
    {
        timeoutReadMillis = millis;
    }

    public static void setUseragent(String useragent)
    {
        HttpLoader.useragent = useragent;
    }

    public static void followRedirects(boolean follow)
    {
        followRedirects = follow;        
    }

    public static void setMaxRedirects(int max)
    {
        maxRedirects = max;        
    }
    
    // Returns null on a non-200 status, on any I/O error, or when the platform does not support
    // the encoding name.
    public static String getString( String url, String encoding)
    {    	
        return (String)httpGet(url,RETURN_STRING, encoding);
    }


    public static byte[] getData(String url)
    {
        return (byte[])httpGet(url,RETURN_BYTES, null);
    }


    // Exceptions are caught below, so result stays null; for RETURN_HTTP_RESPONSE the holder is
    // returned anyway, with responseCode still 0 if no status was received.
    private static Object httpGet(String urlstr, int type, String encoding)
    {
        int r;
        int off;
        Object result = null;

        InputStream inStream = null;
        HttpResponse hres = new HttpResponse();
        try
        {
            Log.e(TAG, "httpGet : "+urlstr);
            if (DEBUG) System.out.println(HttpLoader.class.getName()+" : httpGet : "+urlstr);
            URL url = new URL(urlstr);
            HttpURLConnection urlcon = (HttpURLConnection)url.openConnection();

            if (useragent != null) urlcon.setRequestProperty("User-Agent", useragent);
            urlcon.setRequestMethod("GET");
            urlcon.setInstanceFollowRedirects(followRedirects);
            urlcon.setConnectTimeout(timeoutConnectMillis);
            urlcon.setReadTimeout(timeoutReadMillis);
            // Reading the status performs the request, so every header and timeout must be set
            // before this call.
            int rcode = urlcon.getResponseCode();
            hres.responseCode = rcode ;
            if (DEBUG) System.out.println(HttpLoader.class.getName()+" : httpGET : responseCode = "+rcode); // 200 : OK, 302 : found

            // Any other status, including a redirect that is not followed, leaves the body unread
            // and result null.
            if (rcode == HttpURLConnection.HTTP_OK)
            {
                hres.contentType = urlcon.getContentType();
                Log.i(TAG, "content-type"+" = "+urlcon.getContentType());
                Log.i(TAG, "content length"+" = "+urlcon.getContentLength());
                inStream = urlcon.getInputStream();

                if (type == RETURN_STREAM)
                {
                	// caller will be responsible for closing the stream
                    hres.response_stream = inStream;
                    // Clearing the local reference keeps the finally block from closing the stream
                    // the caller now owns.
                    inStream = null;
                    result = hres.response_stream;
                    return result;
                }
                else
                {
                    byte[] data;
                    int length = urlcon.getContentLength();
                    // getContentLength returns -1 when the server sends no length, so only a
                    // positive value allows one exact-size buffer.
                    if (length > 0) 
                    {
                        data = new byte[length];
                        off = 0;
                        do // note : InputStream.read isn't guaranteed to fill the buffer at once
                        {
                            // If the stream ends early, read returns -1 and the fetch fails.
                            r = inStream.read(data, off, length-off);
                            if (r < 0) throw new EOFException();
                            // Example: with length 10, a first read of 6 sets off to 6, and the
                            // next call asks only for the remaining 4.
                            off += r;
                        }
                        while(off < length);
                    }
                    else
                    {
                        // unknown length
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        // For an unknown length, the body is copied in 4096-byte chunks until read
                        // returns -1.
                        byte[] buf = new byte[4096];
                        while(true)
                        {
                            r = inStream.read(buf, 0, buf.length);
                            if (r < 0) break;
                            bout.write(buf,0,r);
                        }
                        bout.flush();
                        data = bout.toByteArray();
                        bout.close();
                    }
                    inStream.close();
                    inStream = null;

                    if (type == RETURN_BYTES)
                    {
                        hres.response_data = data;
                        result = data;
                    }
                    else if (type == RETURN_STRING)
                    {
                        if(encoding != null)
                        	hres.response_string = new String(data , encoding);
                        else
                        	hres.response_string = new String(data);
                        result = hres.response_string;
                    }
                }
            }
        }

        catch (Exception ex)
        {
            Log.e(TAG,ex.getClass().getName()+" "+ex.getMessage());
            if (DEBUG) ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (inStream != null) inStream.close();
            }
            catch (Exception ignore) { }
        }
        // The holder carries responseCode and, on a 200 response, contentType; its body fields are
        // filled only on the string, bytes and stream paths.
        if(type == RETURN_HTTP_RESPONSE)
        	return hres;
        else
        	return result;
    }


}

/*
 * Plain holder for one HTTP request's status, content type and body.
 */
package com.brarobex.android.util;

import java.io.InputStream;

public class HttpResponse
{
	public String contentType;
	public InputStream response_stream;
	public String response_string;
	public byte[] response_data;
	public int responseCode;
}

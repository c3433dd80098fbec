package com.zenbenix.rainalerteu.android;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("SimpleDateFormat")
public class Util {
	
	/**
	 * SimpleDateFormat is not thread-safe and these instances are shared statically, so calls from
	 * several threads at once can corrupt parsing or formatting.
	 */
	private static DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyyMMdd HH:mm");
    private static DateFormat DATE_FORMATTER_LABEL = new SimpleDateFormat("HH:mm");
	
	/**
	 * Opens an input stream to the given URL.
	 *
	 * @param urlString the URL to fetch
	 * @return the response stream
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static InputStream fetch(String urlString) throws MalformedURLException, IOException {
		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();
		// Connecting fails after 5 seconds, while each read may block for up to 60 seconds.
		conn.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
		conn.setReadTimeout(Constants.SOCKET_TIMEOUT);
		conn.connect();
		return conn.getInputStream();
	}

	/**
	 * Converts a stream to a String assuming it has an ISO-8859-1 encoding.
	 *
	 * @param is the stream to read
	 * @return the stream content
	 * @throws IOException
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		return Util.convertStreamToString(is, "ISO-8859-1");
	}

	/**
	 * Converts a stream to a String using the given encoding. The stream is read in chunks.
	 *
	 * @param is the stream to read
	 * @param isoCode the character encoding
	 * @return the stream content, or an empty string for a null stream
	 * @throws IOException
	 */
	public static String convertStreamToString(InputStream is, String isoCode)
			throws IOException {
		/*
		 * To convert the InputStream to String we use the
		 * Reader.read(char[] buffer) method. We iterate until the
		 * Reader return -1 which means there's no more data to
		 * read. We use the StringWriter class to produce the string.
		 */
		if (is != null) {
			Writer writer = new StringWriter();

			// The 1024-char buffer only sets the chunk size; the whole content still accumulates
			// in the StringWriter.
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(
						new InputStreamReader(is, isoCode));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				// Only the raw stream is closed; it is closed even when decoding throws, so the
				// caller must not reuse it.
				is.close();
			}
			return writer.toString();
		} else {
			// A null stream yields an empty string rather than an exception.
			return "";
		}
	}
	
	/** Calculates the HMAC-SHA256 authorization code for the current UTC day of month **/
	public static String getAuthCode(String userId) {
		
		String result = null;
		
		String key = "AUTH_KEY_PLACEHOLDER";
		
		// The "00" pattern pads the day to two digits, e.g. day 7 becomes "07", so the signed data
		// is the user id followed by "07".
		DecimalFormat mFormat= new DecimalFormat( "00" );
		// The day is taken in UTC, so near midnight the code can differ from one computed in local
		// time.
		String dayNumber = mFormat.format(Double.valueOf(Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_MONTH)));
		
		try {
			result = toSHA256Hash(key, userId + dayNumber);
		} catch (Exception e) {
			// On any failure the stack trace is printed and null is returned, so callers must
			// handle a null code.
			e.printStackTrace();
		}
		return result;
	}


	/** HMAC-SHA256 signing method, returns the Base64 encoded result */
	private static String toSHA256Hash(String key, String data) throws Exception {
		    Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
		    SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
		    sha256_HMAC.init(secret_key);
		    // Base64.DEFAULT appends a line break to the output, which callers receive as part of
		    // the code.
		    return Base64.encodeToString(sha256_HMAC.doFinal(data.getBytes("UTF-8")), Base64.DEFAULT);
	}
	
	/** Method to parse a string to a date */
	public static Date parseStringToDate(String dateString) throws ParseException {
        return DATE_FORMATTER.parse(dateString);
    }

	/** Method to format a date as a time string */
    public static String parseDateToString(Date date) {
        return DATE_FORMATTER_LABEL.format(date);
    }

}

package com.pelvazo.common;

import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String utilities and Web related utility functions
 */
public class StringUtils {

	
	
	// Number format to convert numbers in formatted sizes 
    private static NumberFormat DECIMAL = new DecimalFormat("#.##");
	
	/**
	 * Cached fast scroll letters prefixes
	 */
	private static List<String> cFastScrollPrefixes = null;

	/**
	 * Return the content of an input stream as a string - ideally used for
	 * HTTP responses
	 * @return String contents of the InputStream
	 * @throws IOException
	 */
	public static String slurp(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {
			// All bytes are collected and decoded once with the platform default charset.
			out.write(b, 0, n);
		}
		return out.toString();
	}

    /**
     * Return the content of an input stream as a string limited by maxBytes -
     * ideally used for HTTP responses.
     *
     * @param in HTTP response
     * @param maxBytes Length of string needed
     * @return String contents of the InputStream
     * @throws IOException
     */
    public static String slurp(InputStream in, int maxBytes) throws IOException {
        int byteCount = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1;) {
            out.write(b, 0, n);
            byteCount += n;
            // The limit is checked after appending, so the result can exceed maxBytes by up to one
            // buffer. A maxBytes of 0 or less stops after the first chunk.
            if (byteCount >= maxBytes) {
                break;
            }
        }
        return out.toString();
    }

	/**
	 * Read a line from a (buffered) InputStream
	 * @throws IOException
	 */
	public static String readLine(InputStream in) throws IOException {
		StringBuffer out = new StringBuffer();
		int n;
		while ((n = in.read()) != -1) {
			// Each byte becomes one char. The '\n' is dropped but a '\r' is kept. End of stream
			// returns "", the same as an empty line.
			char b = (char) n;
			if (b == '\n')
				break;
			out.append(b);
		}
		return out.toString();
	}

	public static boolean hasChars(String s) {
		if (s == null)
			return false;
		else
			return s.length() > 0;
	}

	/**
	 * Validate an email string.
	 * @param email
	 * @return True if email string is a valid string format
	 */
	public static boolean isValidEmail(String email) {
		boolean valid = false;
		if (email != null && email.length() > 0) {
			Pattern p = Pattern.compile("[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(email);
			valid = m.matches();
		}
		return valid;
	}

	/**
	 * Append a new query string arg to query string
	 * @param url Original URL
	 * @param arg New arg name
	 * @param val New arg value
	 * @return New URL with new string arg appended. Url encoded.
	 */
	public static String appendQueryString(String url, String arg, String val) {
		String result = url;
		if (val != null && val.length() > 0) {
			try {

				// "&" is always used as the separator, even if url has no '?'. Only val is
				// encoded; for example, ("a?x=1", "q", "a b") gives "a?x=1&q=a+b". A null or empty
				// val returns url unchanged.
				result += "&" + arg + "=" + URLEncoder.encode(val, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// can't happen
			}
		}
		return result;
	}

	/**
	 * Join a collection of strings using the specified glue string
	 * @param c Collection of Strings
	 * @param seperator Glue
	 * @return New Joined String
	 */
	public static String implode(Collection<String> c, String seperator) {

		StringBuffer sb = new StringBuffer();
		// An empty collection yields "".
		for (Iterator<String> it = c.iterator(); it.hasNext();) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(seperator);
			}
		}
		return sb.toString();
	}

	/**
	 * Generate an Md5 string representation of str
	 * @param str 
	 * @return Md5 hash String
	 */
	public static String md5String(String str) {
		String md5 = "";		 
		try {		 
	        // Create MD5 Hash
	        MessageDigest digest = MessageDigest.getInstance("MD5");
		    StringBuffer result = new StringBuffer();
		    byte[] buffer = str.getBytes("UTF-8");
		    for (byte b : digest.digest(buffer)) {
		        // Each byte is written as two hex digits, keeping leading zeros (0x0a becomes
		        // "0a"), so the result is 32 characters long. It is "" if MD5 or UTF-8 is
		        // unavailable.
		        result.append(Integer.toHexString((b & 0xf0) >>> 4));
		        result.append(Integer.toHexString(b & 0xf));
		    }		        
		    md5 = result.toString();
		    
	    } catch (NoSuchAlgorithmException e)
		{
	    	// nothing
		} catch (UnsupportedEncodingException uee) {
			System.err.println("UTF8 encoding does not appear to be supported" + uee);
		    md5 = "";
		}
	 
	    return md5;
	}
	
	/**
	 * Format time(milis) to HH:mm:ss or mm:ss string
	 */
	public static String getFormattedTime(long milis, boolean addLeadingZeros) {
		String ret = null;
		
		// For example, 3,725,000 ms gives hrs 1, minutes 2, seconds 5, so "1:02:05", or "01:02:05"
		// with leading zeros. 65,000 ms gives "1:05", or "01:05".
		int hrs = (int) (milis / (1000*60*60));
		String hours = String.valueOf(hrs);
		String minutes = String.valueOf((int) ((milis / (1000*60)) % 60));
		String seconds = String.valueOf((int) (milis % (60000)) / 1000);
		while(seconds.length() < 2)
		{
			seconds = "0"+seconds;
		}
		// Minutes are always padded once hours are shown, whatever the flag says.
		if (hrs > 0 || addLeadingZeros) {
			while(minutes.length() < 2)
			{
				minutes = "0"+minutes;
			}
		}
		if (hrs > 0 && addLeadingZeros) {
			while(hours.length() < 2)
			{
				hours = "0"+hours;
			}
		}
		if(hrs > 0)
		{
			ret = hours + ":" + minutes + ":" + seconds;
		}
		else
		{
			ret = minutes + ":" + seconds;
		}
		
		return ret;
	}

	public static String getFormattedTime(long milis) {
		return getFormattedTime(milis, false);
	}
	
	/**
	 * Finds the longest leading run of words narrower than width and puts a single '\n' after it.
	 * The rest may still be too wide and ends with a space. If even the first word does not fit,
	 * txt is returned unchanged.
	 */
	public static String getWrappedText(Paint p, String txt, int width) {
		if(getTextWidth(p, txt) > width)
		{
			String[] words = txt.split(" ");
			for(int i = words.length; i > 0; i--)
			{
				String temp = new String();
				for(int j = 0; j < i; j++)
				{
					temp = temp + words[j]+" ";
				}
				if(getTextWidth(p, temp) < width)
				{
					StringBuilder wrapped = new StringBuilder();
					wrapped.append(temp.substring(0, temp.length() - 1) + "\n");
					for(int j = i; j < words.length; j++)
					{
						wrapped.append(words[j]+" ");
					}
					return wrapped.toString();
				}
			}		
		}
		return txt;
	}
	
	public static int getTextWidth(Paint p, String s)
	{
		float loc_widthf = 0;
		// The width is the sum of per-character advances, rounded to the nearest pixel.
		float[] widths = new float[s.length()];
		p.getTextWidths(s, widths);
		for(float w : widths)
		{
			loc_widthf+= w;
		}
		int loc_width = Math.round(loc_widthf);
		return loc_width;
	}
	
	/**
	 * The prefix list is parsed from the first call's argument and reused for all later calls,
	 * whatever they pass. Prefixes are matched against upper-cased text and each is stripped at
	 * most once, in list order. The result is 'A' when no letter or digit remains.
	 */
	public static synchronized char getFastScrollLetter(String pText, String pFastScrollPrefixes){
	
		char lResult = 'A';
		
		//Only perform extraction process if text is real content 
		if((pText != null) && (1 <= pText.length())){
			
			//Initialize fast scroll prefixes from the given ';'-separated list
			if(cFastScrollPrefixes == null){
				String lStr1 = pFastScrollPrefixes;
				cFastScrollPrefixes = Arrays.asList(lStr1.split(";"));
			}
			
			//Only perform extraction process if prefixes has been initialized
			if(1 <= cFastScrollPrefixes.size()){
							
				String lStr1 = pText.toUpperCase(Locale.getDefault());
				
				//Remove from string all prefixes
				for(int lCnt1 = 0; lCnt1 < cFastScrollPrefixes.size(); lCnt1 ++){
						
						//Identify current token
						String lStr2 = cFastScrollPrefixes.get(lCnt1);
						
						//If token is prefix
						if(lStr1.startsWith(lStr2)){
							
							//Remove prefix from text
							lStr1 = lStr1.substring(lStr2.length());
						}
					}
				
				//If still contains one character
				if(1 <= pText.length()){
					
					//Attempt to find alphabetical letter
					for(int lCnt1 = 0; lCnt1 < lStr1.length(); lCnt1 ++){
						
						//Check current character
						char lChar = lStr1.charAt(lCnt1);
						
						//If char is letter or digit return it as a result
						if(Character.isLetterOrDigit(lChar)){
							
							//return first letter/digit
							lResult = (char)lChar;
							break;
						}
					}
				}
			}
		}
		
		return lResult;
	}

	public static String combineStrings(String text1, String text2, String separator) {
		if(text1 == null) {
			text1 = "";
		}
		if(text2 == null) {
			text2 = "";
		}
		// The literal text "null" counts as empty. For example, ("null", "b", ", ") gives "b".
		if("null".equals(text1)) {
			text1 = "";
		}

		if("null".equals(text2)) {
			text2 = "";
		}
		
		String rez = "";
		if(text1.length() == 0 && text2.length() == 0) {
			rez = "";
		}
		else if(text1.length() == 0) {
			rez = text2;
		}
		else if(text2.length() == 0) {
			rez = text1;
		}
		else {
			rez = text1 + separator + text2;
		}
		return rez;	
	}
	
	
    /**
     * Collect content from the given URL. Method perform http request connection
     * and return received data as string.
     * 
     * @param url Url 
     * @return Content from the given URL.
     * @throws IOException
     */
	public static String slurp(String url) throws IOException {
		return slurp(url, 0);
	}

	/**
	 * <p>
	 * Description: Collect content from the given URL.
	 * </p>
	 * 
	 * @param url Url
	 * @param maxBytes - maximum number of bytes to download; 0 - is for download entire content
	 * @return Content from the given URL.
	 * @throws IOException
	 */
	public static String slurp(String url, int maxBytes) throws IOException {
		InputStream in = null;
	    URLConnection conn = null;
	    String content = null;
	    try {
	        URL u = new URL(url);
	        Log.d("StringUtils", "Slurping "+url);
	        conn = u.openConnection();
	        // Connecting may take up to 15 s and each read may wait up to 20 s.
	        conn.setConnectTimeout(15000);
	        conn.setReadTimeout(20000);
	        in = conn.getInputStream();
	        // Only 0 means the whole content. Other values go through the limited read.
	        if (maxBytes == 0) {
	            content = StringUtils.slurp(in);
	        } else {
	            content = StringUtils.slurp(in, maxBytes);
	        }

	    } catch (Exception e) {
	        Log.e("StringUtils","Error downloading content of " + url);
	        // Any failure, including a malformed URL, is rethrown as an IOException that carries
	        // only the URL, not the original cause.
	        throw new IOException(String.format("Can not receive data from [%1$s]", url));
	    } finally {
	        if (conn != null ) {
	            try {
	                in.close();
	            } catch (Exception ex) {
	                Log.e("StringUtils.slurp", "Unable to close connection", ex);
	            }
	        }
	    }
	    return content;
	}
	
	
	
	/**
	 * Converts pDataSize into readable string. Meaning that provided data size wil be
	 * converted in to string with symbol of data size type. For example 10000 will be
	 * converted to 10K, 10000000 - into 10M, 10000000000 - into 10G;
	 * 
	 * @param pDataSize - provided data value that need to be converted into readable format.
	 * 
	 * @return Data size type formatted string.
	 */
	public static String getFormattedSize(long pDataSize){
		
		//Convert long value into float 
		float lVal = (float)pDataSize;
		
		//Composed string that will contain result formatted string value
		String lSizeMeasure = "";
		
		//Check if input is over 10000 of bytes 
		if(lVal >= 10000){
			
			//Set measure to kilobytes
			lSizeMeasure = "K";
			 
			//Transform
			lVal /= 1000.0f; 
			
			//Check if value more or equal to 10000 kilobytes
			if(lVal >= 10000){
				
				//Set measure to megabytes
				lSizeMeasure = "M";
				
				//Transform
				lVal /= 1000.0f;
				
				//Check if value more or equal to 10000 megabytes
				if(lVal >= 10000){
					
					//Set measure to gigabytes
					lSizeMeasure = "G";
					
					//Transform
					lVal /= 1000.0f;
				}
			}	
		}
		
		//Return formatted string
		return DECIMAL.format(lVal) + lSizeMeasure;
	}
}

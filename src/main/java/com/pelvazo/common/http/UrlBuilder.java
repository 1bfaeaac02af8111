/*
 * Collects query parameters for a base URL and renders them as a query string, optionally followed
 * by an apiKey and an HMAC-MD5 signature (apiPass) over the parameter values and the key.
 * Parameters live in a HashMap, so their order in both the URL and the signed text follows the
 * map's iteration order.
 */
package com.pelvazo.common.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UrlBuilder
{
	private Map<String, String> mMap = new HashMap<String, String>();
	private String mBase;
	
	public UrlBuilder(String url)
	{
		mBase = url;
	}
	
	/**
	 * Turns each byte into two lower-case hex digits, padding one-digit values, e.g. 0x0A gives
	 * "0a", so a 16-byte MD5 HMAC yields 32 characters.
	 */
	private static String byte2hex(byte[] b) 
	{ 
	    String hs=""; 
	    String stmp=""; 
	    
	    for (int n=0; n<b.length; n++) 
	    { 
	        stmp=(java.lang.Integer.toHexString(b[n] & 0XFF)); 
	 
	        if (stmp.length()==1) 
	        {
	            hs=hs+"0" + stmp; 
	        }
	        else 
	        {
	            hs=hs+stmp; 
	        }
	        if (n<b.length-1) 
	        {
	            hs="" + hs; 
	        }
	    } 
	    return hs.toLowerCase(); 
	} 
	
	private String getApiPass(String apiKey, String apiSecret)
    {
    	String result = null;
    	StringBuilder sb = new StringBuilder();
    	
    	// The signed text is all values without their names, followed by apiKey; any exception
    	// leaves the result null.
    	for (String s : mMap.values())
    	{
    		sb.append(s);
    	}
		sb.append(apiKey);

    	try
		{
		    SecretKeySpec sks = new SecretKeySpec(apiSecret.getBytes(), "HmacMD5");
		    Mac mac = Mac.getInstance("HmacMD5");
		    mac.init(sks);
		    byte[] hmac = mac.doFinal(sb.toString().getBytes());
		    
		    if (hmac != null) result = byte2hex(hmac);
		} catch (Exception e) 
		{

		}
		
    	return result;
    }

	public UrlBuilder appendParam(String paramName, int paramValue)
	{
		return appendParam(paramName, Integer.toString(paramValue));
	}
	
	public UrlBuilder appendParam(String paramName, String paramValue)
	{
		// Null or empty values are dropped, and a repeated name replaces the earlier value.
		if (paramValue != null && paramValue.length() > 0)
		{
			mMap.put(paramName, paramValue);
		}
		return this;
	}
	
	public String getSecureUrl(String apiKey, String apiSecret)
    {
		String apiPass = getApiPass(apiKey, apiSecret);
		return getUrl() + (mMap.size() == 0 ? "?" : "&") + "apiKey=" + apiKey + "&apiPass=" + apiPass;
    }
	
	// TODO how to securely store our secret key??
	
	public String getUrl()
	{
		String result;
		if (mMap.size() == 0)
		{
			result = mBase;
		}
		else
		{
			StringBuilder sb = new StringBuilder(mBase + "?");
			for (String key : mMap.keySet())
			{
				try 
				{ 
					// Only the value is URL-encoded; the key is appended as given.
					sb.append(key + "=" + URLEncoder.encode(mMap.get(key), "UTF-8") + "&");
				}
				catch (UnsupportedEncodingException e)
				{ 
					// Ignore
				}
			}
			String temp = sb.toString();
			// Drops the trailing '&', e.g. "b?a=1&" becomes "b?a=1".
			result = sb.toString().substring(0, temp.length()-1);
		}
		
		return result;
	}
	
	public String toString()
	{
		return getUrl();
	}
}

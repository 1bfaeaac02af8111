/*
 * Registers a device by POSTing the email, password, a fixed device type and the device serial
 * number as a URL-encoded form, then returns the device token from the XML reply. A reply
 * containing "<error>" is parsed by FailedParser and raised as an AmazonException with the reply's
 * code and text. Otherwise SuccessParser reads it. Both parsers attach Android SAX listeners that
 * copy child-element text into fields as end tags arrive, then build a result object when the root
 * element closes. register makes a new parser for each call, so that field state is never shared
 * between parses.
 */
package com.pelvazo.partner.amazon.actions;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import com.pelvazo.partner.amazon.AmazonConfig;
import com.pelvazo.partner.amazon.AmazonException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class RegisterDevice 
{
	
	private final Context mContext;
	private final String mDeviceId;
	private final String mEmail;
	private final String mPassword;

	public RegisterDevice(Context context, String deviceId, String email, String password) {
		mContext = context;
		mDeviceId = deviceId;
		mEmail = email;
		mPassword = password;
	}

	/**
	 * Carries the device id and token from a success reply; the status argument is accepted but
	 * not stored.
	 */
	private static class SuccessResponse {
		public final String _deviceId;
		public final String _deviceToken;
			
		public SuccessResponse(String deviceId, String deviceToken, String status) {	
			_deviceId = deviceId;
			_deviceToken = deviceToken;		
		}
	}
	
	/**
	 * Carries the error code and message text of a failed registration, which register passes into
	 * AmazonException.
	 */
	private static class FailResponse {
		public final String code;
		public final String text;
		
		public FailResponse(String code, String text) {
			super();
			this.code = code;
			this.text = text;
		}			
	}
	
	/**
	 * Parses a success reply whose root is response. deviceId and adp_token text land in fields,
	 * and the root end listener combines them into _response.
	 */
	private class SuccessParser 
	{
		private final String NAMESPACE = "";
		
		/* <response><deviceId>...</deviceId><adp_token>...</adp_token>...</response> */
		
		private String _deviceId;
		private String _deviceToken;
		private String _status;
		
		/**
		 * Assigned only by the root end listener; if that listener never runs, parse returns null.
		 */
		private SuccessResponse _response;
		
		public SuccessResponse parse(String xml) throws Exception {
						
			// This is a JVM-wide system property: XMLReaderFactory.createXMLReader reads it to
			// choose the xmlpull SAX2 driver, and any other code using the factory later is
			// affected too.
			System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
			
			RootElement root = new RootElement(NAMESPACE, "response");
			// getChild matches only direct children of the root, so a deviceId or adp_token nested
			// deeper is ignored and its field stays null.
			Element deviceIdE = root.getChild(NAMESPACE, "deviceId");
			Element tokenE = root.getChild(NAMESPACE, "adp_token");
			
			deviceIdE.setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					_deviceId = body;
				}
	        });
			
			tokenE.setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					_deviceToken = body;
				}
	        });
			
			// Runs at the closing response tag, after the child listeners, so the fields hold
			// whatever text was seen; a missing child leaves its value null.
			root.setEndElementListener(new EndElementListener(){
	        	public void end() {	        		
	                _response = new SuccessResponse(_deviceId, _deviceToken, _status);
	        	}
	        });
			
			InputStream stream = null;
			try {
				XMLReader xr = XMLReaderFactory.createXMLReader();
				xr.setContentHandler(root.getContentHandler());
				
				// getBytes uses the platform default charset, and the parser then decodes those
				// bytes.
				stream = new ByteArrayInputStream(xml.getBytes());			
				xr.parse(new InputSource(stream));	
			}
			finally {
				if (stream != null) {
					try { stream.close(); } catch(Exception ex) { }
				}
			}
			
			return _response;
		}
	}	

	/**
	 * Mirrors SuccessParser for an error reply: root error, with code and text children collected
	 * into a FailResponse.
	 */
	private static class FailedParser 
	{
		private final String NAMESPACE = "";
		
		/*<error><code>...</code><text>...</text></error>*/		
		
		private String _code;
		private String _text;
		
		private FailResponse _response;
		
		public FailResponse parse(String xml) throws Exception {
						
			System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
			
			RootElement root = new RootElement(NAMESPACE, "error");
			Element codeE = root.getChild(NAMESPACE, "code");
			Element textE = root.getChild(NAMESPACE, "text");
			
			codeE.setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					_code = body;
				}
	        });

			textE.setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					_text = body;
				}
	        });
			
			// Fires at the closing error tag; a missing code or text child leaves that field null
			// in the FailResponse.
			root.setEndElementListener(new EndElementListener(){
	        	public void end() {	        		
	                _response = new FailResponse(_code, _text);
	        	}
	        });
			
			InputStream stream = null;
			try {
				XMLReader xr = XMLReaderFactory.createXMLReader();
				xr.setContentHandler(root.getContentHandler());
				
				stream = new ByteArrayInputStream(xml.getBytes());			
				xr.parse(new InputSource(stream));	
			}
			finally {
				if (stream != null) {
					try { stream.close(); } catch(Exception ex) { }
				}
			}
			
			return _response;
		}
	}	
	
	
	/**
	 * Sends the registration and returns only the token; the device id in the reply is parsed but
	 * not returned.
	 */
	public String register() throws Exception {
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	    nvps.add(new BasicNameValuePair("email", mEmail));
	    nvps.add(new BasicNameValuePair("password", mPassword));
	    nvps.add(new BasicNameValuePair("deviceType", "YOUR_DEVICE_TYPE_ID"));
	    nvps.add(new BasicNameValuePair("deviceSerialNumber", mDeviceId));
	    
	    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps);
	    
	    String deviceRegUrl = AmazonConfig.getDeviceRegistrationUrl();
	    
	    HttpPost post = new HttpPost(deviceRegUrl);
	    post.setEntity(entity);
	    
	    // A fresh client is used for each call, and its connection manager is shut down in finally
	    // so connections are released even when execute or reading the body throws.
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    String xml;
	    try {
	    	HttpResponse response = httpClient.execute(post);
	    
	    	xml = EntityUtils.toString(response.getEntity());
	    } finally {
	    	httpClient.getConnectionManager().shutdown();
	    }
	    // The same substring test as the purchase flow decides which parser runs; the error path
	    // never reaches SuccessParser.
	    if (xml.contains("<error>")) {
	    	FailResponse failResp = new FailedParser().parse(xml);
	    	throw new AmazonException(failResp.code, failResp.text);
	    }
	    
	    SuccessResponse resp = new SuccessParser().parse(xml);
	    return resp._deviceToken;
	}
	
}

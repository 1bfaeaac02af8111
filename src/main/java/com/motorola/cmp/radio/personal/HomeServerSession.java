/*
 * Finds a signed-in user's home server and builds URLs against it. init reads the stored user,
 * then makes two lookups against the central attribute service, one for the IP address and one for
 * the streaming port, each read from a small result XML document. Only after both succeed is the
 * session marked ready, and buildPath and getResults rely on the host and port those lookups
 * store.
 */
package com.motorola.cmp.radio.personal;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import com.motorola.cmp.common.User;
import com.pelvazo.common.exception.HandshakeFailedException;
import com.pelvazo.common.exception.MissingCredentialsException;
import com.pelvazo.common.Log;
import com.pelvazo.common.exception.CommunicationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class HomeServerSession {
	
	/**
	 * Set only after both lookups succeed, so a failed init is retried in full on the next call.
	 */
	private boolean isReady = false;
	private User mUser;
	private String mServer;
	private int mPort;
	private Context mCtx;
	/** The central static server used to lookup each users attributes */
	private final static String CENTRAL_SERVER = 
			"http://lyrics.service.example/app/services/userAttributeXML.php?type=get";
	private static final String NAMESPACE = "";
	
	
	public HomeServerSession(Context ctx)
	{
		mCtx = ctx;
	}
	
	/**
	 * Returns at once once ready; otherwise throws MissingCredentialsException for a missing or
	 * empty email or password before any network call.
	 */
	public void init() throws CommunicationException, HandshakeFailedException, MissingCredentialsException
	{
		if (isReady)
			return;
		
		mUser = User.getInstance(mCtx);
		// User must be logged in to access their home server
		if (mUser.email == null || mUser.password == null ||
			mUser.email.length() <= 0 || mUser.password.length() <= 0)
		{
			throw new MissingCredentialsException();
		}
		
		// Order matters only for failure: if the IP lookup fails, the port is never requested.
		parseIP();
		parsePort();
		isReady = true;
		
		Log.d("LyricsApp", "Found home server: " + buildPath("/"));
	}
	
	private void parseIP() throws CommunicationException, HandshakeFailedException
	{
		// Reset to null so a reply without an ip_address element is detected below.
		mServer = null;
		
		System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
        
		RootElement root = new RootElement("", "result");
		Element ip_ele = root.getChild(NAMESPACE, "ip_address");
		
		ip_ele.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				mServer = body;
			}
		});
		
		try
		{
			URL url = null; 
			// The email is URL-encoded as UTF-8 so characters such as '@' and '+' survive in the
			// query string.
			url = new URL( CENTRAL_SERVER + "&email=" + URLEncoder.encode(mUser.email, "UTF-8") 
					+ "&attribute=ip_address" );
			
			URLConnection conn;
			conn = url.openConnection();
			
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(10000);
			
			XMLReader reader = XMLReaderFactory.createXMLReader();
			reader.setContentHandler(root.getContentHandler());
			InputStream in = conn.getInputStream();
			try {
				reader.parse( new InputSource(in) );
			} finally {
				try { in.close(); } catch (IOException ignored) {}
			}
			
			if (mServer == null) {
				throw new HandshakeFailedException("Could not fetch IP");
			}
		}
		catch (SAXException e) {
			throw new HandshakeFailedException("Could not fetch IP");
		}
		catch (IOException e) {
			throw new CommunicationException("IOException: " + e.getMessage());
		}
	}
	
	private void parsePort() throws CommunicationException, HandshakeFailedException
	{
		// Starts at -1 so a missing or unparseable streaming_port leaves a value that the check
		// below rejects.
		mPort = -1;
		
		System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
        
		RootElement root = new RootElement("", "result");
		Element ip_ele = root.getChild(NAMESPACE, "streaming_port");
		
		ip_ele.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				try {
					mPort = Integer.parseInt(body);
				}
				catch (Exception e) {
					Log.e("LyricsApp", "Could not parse port: " + body + ", " + e.getMessage());
				}
			}
		});
		
		try
		{
			URL url = null; 
			url = new URL( CENTRAL_SERVER + "&email=" + URLEncoder.encode(mUser.email, "UTF-8") 
					+ "&attribute=streaming_port" );
			
			URLConnection conn;
			conn = url.openConnection();
			
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(10000);
			
			XMLReader reader = XMLReaderFactory.createXMLReader();
			reader.setContentHandler(root.getContentHandler());
			InputStream in = conn.getInputStream();
			try {
				reader.parse( new InputSource(in) );
			} finally {
				try { in.close(); } catch (IOException ignored) {}
			}
			
			// Port 0 and negative values are rejected as well as the -1 default.
			if (mPort <= 0) {
				throw new HandshakeFailedException("Could not fetch port");
			}
		}
		catch (SAXException e) {
			throw new HandshakeFailedException("Could not fetch IP");
		}
		catch (IOException e) {
			throw new CommunicationException("IOException: " + e.getMessage());
		}
	}
	
	/**
	 * Blocks on the network; the relative path is resolved through buildPath first, so init must
	 * have succeeded.
	 */
	public HomeServerResults getResults(String rel_path) throws CommunicationException
	{
		HomeServerResults res = new HomeServerResults(buildPath(rel_path));
		res.fetchResults();
		return res;
	}
	
	public String buildPath(String rel_path)
	{
		String tmp;
		// Anything starting with "http", https URLs included, is treated as absolute and returned
		// unchanged.
		if (rel_path.startsWith("http")) {
			tmp = rel_path;
		} else {
			if (!rel_path.startsWith("/"))
				rel_path = "/" + rel_path;
			tmp = "http://" + mServer + ":" + mPort + rel_path;
		}
		return tmp;
	}

}

/*
 * Downloads an XML feed of system messages over HTTP and returns a message only if its uuid has
 * not been recorded before. getUnreadMessage builds an android.sax element tree whose listeners
 * write the uuid, body and url text into the shared mMsg. It then parses the response and checks
 * and updates a comma-joined list of seen uuids in shared preferences. Later message elements
 * overwrite the fields of earlier ones.
 */
package com.motorola.cmp.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SystemMessageFetcher {

    private final String API_URL = "http://lyrics.example/app/services/systemMessageXML";
    private static final String NAMESPACE = "";
    /**
     * Written by all three listeners and returned to the caller; it is never reset, so if a later
     * feed omits a field, the value from an earlier fetch stays.
     */
    private SysMessage mMsg;
    
    public class SysMessage {
        public String uuid;
        public String msg_body;
        public String url;
    }
    
    public SystemMessageFetcher() {
        mMsg = new SysMessage();
    }
    
    public SysMessage getUnreadMessage(Context ctx) {
        
        // Sets a JVM-wide property so that XMLReaderFactory creates the xmlpull SAX2 driver; it
        // must run before createXMLReader below.
        System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
        Element uuid_ele, body_ele, url_ele;
        // Listeners fire only for uuid, body and url under messages/message with an empty
        // namespace.
        RootElement root = new RootElement(NAMESPACE,"messages");
        Element message = root.getChild(NAMESPACE,"message");
        uuid_ele = message.getChild(NAMESPACE,"uuid");
        body_ele = message.getChild(NAMESPACE,"body");
        url_ele = message.getChild(NAMESPACE,"url");
        
        uuid_ele.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                mMsg.uuid = body;
                
            }});
        body_ele.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                mMsg.msg_body = body;
            }});
        url_ele.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                mMsg.url = body;
            }});

        SysMessage result = null;
        
        try {
            // fetch answer XML
            final URL url = new URL(API_URL);
            
            Log.v("LyricsApp", "Fetching system messages: " + url.toString());
            
            URLConnection conn = url.openConnection();
            // If the 15-second read timeout or the 10-second connect timeout expires, an exception
            // lands in the catch, and null is returned.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(10000);
            conn.setRequestProperty("User-Agent", "iTunes/4.7 (Macintosh; N; PPC)");
            XMLReader reader = XMLReaderFactory.createXMLReader();
            reader.setContentHandler(root.getContentHandler());
            InputStream in = conn.getInputStream();
            try {
                reader.parse(new InputSource(in));
            } finally {
                in.close();
            }
            
            // A message counts only when its uuid passes hasChars; otherwise null is returned and
            // the preferences stay unchanged.
            if (StringUtilsExtended.hasChars(mMsg.uuid)) {
                SharedPreferences sp;
                
                sp = ctx.getSharedPreferences("PelvaZoPrefsFile", Context.MODE_PRIVATE);
                String read_msgs = sp.getString("read_msgs", new String(""));
                
                // The stored value starts empty and grows as ",m1,m2"; membership is a plain
                // substring test on that string.
                if (!read_msgs.contains(mMsg.uuid)) {
                    SharedPreferences.Editor e = sp.edit();
                    e.putString("read_msgs", read_msgs + "," + mMsg.uuid );
                    // The commit runs before returning, so the message is marked read even if the
                    // caller never shows it.
                    e.commit();
                    result = mMsg;
                }
            }
            
            
        } catch(Exception e){/* Ignored; no message is returned. */};
        
        // Null covers any exception, a missing uuid, or a message that was already seen.
        return result;
    }
}

/*
 * Downloads an RSS feed and turns it into a list of Item objects using android.sax element
 * listeners. getRssItems builds a listener tree for rss/channel/item. Each item start tag appends
 * a new Item, and the listeners for title, link and the media thumbnail fill in the last Item in
 * the list. The method returns the list, or null when no items were found. Any failure while
 * connecting or parsing is logged and rethrown as CommunicationException.
 */
package com.motorola.cmp.telstra;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;

import com.pelvazo.common.Log;
import com.pelvazo.common.exception.CommunicationException;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class BigPondRssParser {
    private static final String NAMESPACE = "";

    private static final String DEV_URL = "http://dev.example/feed.rss";
    private static final String PROD_URL = "http://portal.example/redirect?target=music-feed";
    /**
     * getRssItems reads this single endpoint.
     */
    private static final String API_URL = PROD_URL;
    
    /**
     * Plain mutable holder filled in by the parse listeners; any field stays null if its element
     * or attribute is absent from the item.
     */
    public static class Item {
        public String title;
        public String link_url;
        public String thumb_url;
        
        @Override
        public String toString() {
            return title + ", " + link_url + ", " + thumb_url;
        }
    }
    
    public static List<Item> getRssItems() throws CommunicationException {
        final List<Item> results = new ArrayList<Item>();
        // This is a process-wide system property, and it selects the SAX driver that
        // XMLReaderFactory.createXMLReader instantiates further down.
        System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");

        RootElement root = new RootElement(NAMESPACE, "rss");
        Element channel = root.getChild(NAMESPACE, "channel");
        // Only item elements directly under rss/channel are matched; items anywhere else are
        // ignored.
        Element item = channel.getChild(NAMESPACE, "item");
        Element title = item.getChild(NAMESPACE, "title");
        Element link = item.getChild(NAMESPACE, "link");
        // The thumbnail is matched in the Media RSS namespace, and its url attribute is read from
        // the start tag.
        Element thumb = item.getChild("http://search.yahoo.com/mrss/", "thumbnail");

        item.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // An item's start tag fires before the tags of its children, so the list is never
                // empty when the child listeners below run.
                results.add(new Item());
            }
        });

        title.setTextElementListener(new TextElementListener() {
            @Override
            public void end(String s) {
                // The text goes to the most recently added Item; for example, the title of the
                // second item lands at index 1.
                results.get(results.size() - 1).title = s; 
            }
            
            @Override
            public void start(Attributes attributes) {}
        });
        
        link.setTextElementListener(new TextElementListener() {
            @Override
            public void end(String s) {
                results.get(results.size() - 1).link_url = s;
            }
            
            @Override
            public void start(Attributes attributes) {}
        });
        
        thumb.setElementListener(new ElementListener() {
            
            @Override
            public void start(Attributes attributes) {
                // Attributes.getValue returns null when the url attribute is missing, which leaves
                // thumb_url null.
                results.get(results.size() - 1).thumb_url = attributes.getValue("url");
            }
            
            @Override
            public void end() {}
        });
        
        try {
            URL url = new URL(API_URL);
            Log.v("PelvaZo", "Hitting BigPond RSS feed: " + API_URL);
            URLConnection conn = url.openConnection();
            // The read timeout is 15 seconds and the connect timeout is 10 seconds, both in
            // milliseconds.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(10000);

            XMLReader reader = XMLReaderFactory.createXMLReader();
            // Disable external entities where the driver supports it
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
            reader.setContentHandler(root.getContentHandler());
            InputStream in = conn.getInputStream();
            // The finally block closes the stream even when parse throws.
            try {
                reader.parse(new InputSource(in));
            } finally {
                in.close();
            }
            
            return results.size() > 0 ? results : null;
        } catch (Exception e) {
            Log.v("PelvaZo", e.toString() + e.getMessage());
            throw new CommunicationException();
        }
    }
}

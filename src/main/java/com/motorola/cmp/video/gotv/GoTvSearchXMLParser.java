/*
 * Turns a search response XML string into a list of Video objects using Android's SAX element
 * listeners. parse builds a listener tree for menu, then submenu, then show and its child
 * elements. Each child's text is stored in a field when that child closes, and when a show closes
 * those fields are copied into a new Video that is appended to the list. The per-show fields are
 * instance state that is reset at every show start, so concurrent parses on one instance would
 * share them.
 */
package com.motorola.cmp.video.gotv;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import com.pelvazo.common.model.Video;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Provides taking in a raw xml gotv response, and turning it into an arraylist
 * of Video objects with the parse(String xmlData) method. Uses the Android SAX
 * Parser.
 */
public class GoTvSearchXMLParser {

    /**
     * Per-show values, reset in the show start listener and filled by the child text listeners.
     */
    private String showTitle;
    private String showDesc;
    private String showLongDesc;
    private String thumbnail;
    private String videoid;
    private String link;
    /**
     * Empty namespace URI, so elements match by their unqualified names.
     */
    private static final String NAMESPACE = "";
    private ArrayList<Video> videos;

    /**
     * parses raw xml from a gotv server and turns it into an arraylist of Video
     * objects
     */
    public ArrayList<Video> parse(String gotvXml) throws IOException, SAXException {
        // Each call creates a fresh list, so a list returned by an earlier call is not appended
        // to.
        videos = new ArrayList<Video>();
        // Selects the XmlPull SAX2 driver class that XMLReaderFactory.createXMLReader instantiates
        // below; this is a process-wide system property.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
        // Only show elements nested as menu, then submenu, then show are collected; show elements
        // anywhere else are ignored.
        RootElement root = new RootElement(NAMESPACE, "menu");
        Element submenu = root.getChild(NAMESPACE, "submenu");
        Element show = submenu.getChild("show");
        Element description = show.getChild("description");
        Element longdescription = show.getChild("longdescription");
        Element vidID = show.getChild("videoid");
        Element thumb = show.getChild("thumbnail");
        Element url = show.getChild("link");

        show.setElementListener(new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Resetting means that a show missing, say, its thumbnail element gets "" instead
                // of the previous show's value; the title comes from the title attribute and is
                // null when that attribute is absent.
                showDesc = "";
                showLongDesc = "";
                videoid = "";
                thumbnail = "";
                link = "";
                showTitle = attributes.getValue("title");

            }

            @Override
            public void end() {
                Video vid = new Video();
                vid.video_title = showTitle;
                vid.video_id = videoid;
                vid.video_description = showDesc;
                vid.thumb_url = thumbnail;
                // The single link is used for both the high-quality and the low-quality URL.
                vid.hq_url = link;
                vid.lq_url = link;
                vid.brandingType = 1;
                videos.add(vid);
            }
        });
        description.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                showDesc = body;
            }
        });
        longdescription.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                showLongDesc = body;
            }
        });
        vidID.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                videoid = body;
            }
        });
        thumb.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                thumbnail = body;
            }
        });
        url.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                link = body;
            }
        });

        // parse runs every listener synchronously, so the videos list is complete when it is
        // returned.
        XMLReader xmlReader = XMLReaderFactory.createXMLReader();
        xmlReader.setContentHandler(root.getContentHandler());
        xmlReader.parse(new InputSource(new StringReader(gotvXml)));
        return videos;
    }
}

/*
 * Turns a mapPoints XML document into Blip objects using android.sax element listeners. As each
 * child tag ends, its text is stored in an instance field. When a mapPoint ends, those fields are
 * combined into a GeoPoint, a location label and a Friend, and a Blip is appended to the list that
 * parse returns. Because this state lives in the instance, one parser must not run two parses at
 * once.
 */
package com.pelvazo.common.community.maps;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import com.google.android.maps.GeoPoint;
import com.pelvazo.common.community.Friend;

import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class MusicBlipParser {

    /** The namespace we're using is empty, i.e. we're not specifying one. */
    private static final String NAMESPACE = "";

    private double latitude;
    private double longitude;
    public String title;
    public String artist;
    public String youTubeUrl;
    public String country;
    public String region;
    public String city;
    public String location;
    public String uuid;
    public String handle;
    public String thumbnail;
    private ArrayList<Blip> blips;

    /**
     * Parse the XML
     * @param xml
     */
    public Blip[] parse(String xml) {
        // Reset on each call so blips from earlier parses aren't returned again; the per-tag
        // fields are not reset.
        blips = new ArrayList<Blip>();
        
        // Set the XML parser we'll be using
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

        // Define the xml structure we'll be parsing
        RootElement root = new RootElement(NAMESPACE, "mapPoints");
        Element entry = root.getChild(NAMESPACE, "mapPoint");
        Element latElem = entry.getChild("lat");
        Element longElem = entry.getChild("long");
        Element titleElem = entry.getChild("title");
        Element artistElem = entry.getChild("artist");
        Element ytUrlElem = entry.getChild("youtube");
        Element countryElem = entry.getChild("country");
        Element regionElem = entry.getChild("region");
        Element cityElem = entry.getChild("city");
        Element uuidElem = entry.getChild("uuid");
        Element handleElem = entry.getChild("handle");
        Element thumbnailElem = entry.getChild("thumbnail");

        latElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // A non-numeric body throws here and leaves parse as a RuntimeException.
                latitude = Double.parseDouble(body);
            }
        });
        longElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                longitude = Double.parseDouble(body);
            }
        });
        titleElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                title = body;
            }
        });
        artistElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                artist = body;
            }
        });
        ytUrlElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                youTubeUrl = body;
            }
        });
        countryElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                country = body;
            }
        });
        regionElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                region = body;
            }
        });
        cityElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                city = body;
            }
        });
        uuidElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                uuid = body;
            }
        });
        handleElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                handle = body;
            }
        });
        thumbnailElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                thumbnail = body;
            }
        });
        
        // Fires after all of a mapPoint's children, so it reads their latest values; a mapPoint
        // missing a tag reuses the previous entry's value.
        entry.setEndElementListener(new EndElementListener() {
            public void end() {    
                try {
                    // A numeric region (e.g. "12") is left out, giving "Springfield,\nCountry";
                    // otherwise it appears, as in "Springfield, Region\nCountry". A null region
                    // also lands in the catch, because parseInt(null) throws
                    // NumberFormatException.
                    Integer.parseInt(region);
                    location = city + ",\n" + country;
                } catch (NumberFormatException e) {
                    location = city + ", " + region + "\n" + country;
                }
                Friend friend = new Friend();
                friend.handle = handle;
                friend.uuid = uuid;
                friend.thumbnail_url = thumbnail;
                // Degrees become integer microdegrees, truncating toward zero: 40.7128 becomes
                // 40712800.
                GeoPoint point = new GeoPoint((int)(latitude * 1e6), (int)(longitude * 1e6));
                Blip blip = new Blip(point, title, artist, location, youTubeUrl, friend);
                blips.add(blip);
            }
        });

        try {
            // Parsing according to defined structure
            XMLReader parser = XMLReaderFactory.createXMLReader();
            parser.setContentHandler(root.getContentHandler());
            parser.parse(new InputSource(new StringReader(xml)));

        } catch (Exception e) {
            // Any parse or callback failure becomes unchecked, so callers catch RuntimeException
            // rather than SAXException.
            throw new RuntimeException("Sax Parsing Exception", e);
        }
        return blips.toArray(new Blip[] {
        });
    }

}

/*
 * Parses the mapPoints XML from the service into Blip objects, using android.sax listeners driven
 * by a SAX reader. Text listeners copy each child of a mapPoint into instance fields. The mapPoint
 * end listener then builds one Blip from whatever those fields hold when the point closes. The
 * fields are not reset between points or between calls, so a point missing a child reuses the
 * earlier value.
 */
package com.motorola.cmp.community.maps;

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
	private static final String NAMESPACE = "";

	public String region;
	public String city;
	public String thumbnail;
	public String uuid;
	public String handle;
	
	public String title;
	public String artist;
	public String youTubeUrl;
	public String country;
	public String location;

	
	private double latitude;
	private double longitude;
	private ArrayList<Blip> blips;

	public Blip[] parse(String xmlData) {
		
		// A fresh list for each call, which the mapPoint end listener appends to.
		blips = new ArrayList<Blip>();

		// XMLReaderFactory chooses its implementation from this system property, which is set for
		// the whole process before each parse.
		System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
		
		RootElement root = new RootElement(NAMESPACE, "mapPoints");
				
		Element mapPoint = root.getChild(NAMESPACE, "mapPoint");
		Element latElement = mapPoint.getChild("lat");
		Element lngElement = mapPoint.getChild("long");
		Element titleElement = mapPoint.getChild("title");
		Element artistElement = mapPoint.getChild("artist");
		Element youTubeElement = mapPoint.getChild("youtube");
		Element countryElement = mapPoint.getChild("country");
		Element regionElement = mapPoint.getChild("region");
		Element cityElement = mapPoint.getChild("city");
		Element uuidElement = mapPoint.getChild("uuid");
		Element handleElement = mapPoint.getChild("handle");
		Element thumbnailElement = mapPoint.getChild("thumbnail");
		
		latElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Non-numeric text throws NumberFormatException inside the parse, and parse
				// rethrows it as its RuntimeException.
				latitude = Double.parseDouble(body);
			}

		});

		lngElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				longitude = Double.parseDouble(body);
			}
		});
		
		titleElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				title = body;
			}

		});
		
		artistElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				artist = body;
			}

		});
		
		youTubeElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				youTubeUrl = body;
			}
		});
		
		countryElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				country = body;
			}
		});
		
		regionElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				region = body;
			}
		});
		
		cityElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				city = body;
			}
		});
		
		uuidElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				uuid = body;
			}
		});
		
		handleElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				handle = body;
			}
		});
		
		
		thumbnailElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				thumbnail = body;
			}
		});

		mapPoint.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {

				// A purely numeric region is left out of the text: region 12 gives city,\ncountry,
				// while a named region gives city, region\ncountry.
				try{
					@SuppressWarnings("unused")
					int i = Integer.parseInt(region);
					location = city+",\n"+country;
				}catch(NumberFormatException nfe){
					location = city + ", "+region+"\n"+country;
				}
				// The poster's handle, uuid and thumbnail travel with the blip inside a Friend.
				Friend friend = new Friend();
				friend.handle = handle;
				friend.uuid = uuid;
				friend.thumbnail_url = thumbnail;
				
				// Degrees are scaled to microdegrees, and the int cast truncates toward zero.
				blips.add(new Blip(new GeoPoint((int)(latitude * 1e6), (int)(longitude * 1e6)),title, artist, location,youTubeUrl,friend));
			}

		});

		// Any failure, whether from the reader or from a listener, is rethrown unchecked. The
		// chunk fetch path catches it, but the span fetch path does not.
		try {
			XMLReader xr = XMLReaderFactory.createXMLReader();
			xr.setContentHandler(root.getContentHandler());
			xr.parse(new InputSource(new StringReader(xmlData)));
		}
		catch (Exception e) {
			throw new RuntimeException("Sax Parsing Exception", e);
		}

		return blips.toArray(new Blip[0]);
	}
}

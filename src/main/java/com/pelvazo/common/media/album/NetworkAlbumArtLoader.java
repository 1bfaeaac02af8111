package com.pelvazo.common.media.album;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pelvazo.common.http.UrlBuilder;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NetworkAlbumArtLoader
{
	private final static String URL_GET_ALBUM_ART = "http://lyrics.musicservice.example/services/getAlbumArt"; 
	private final static int WEBSIZE_SMALL = 75;
	private final static int WEBSIZE_MED = 160;

	public NetworkAlbumArtLoader()
	{
	}

	public Bitmap readFromNetwork(AlbumArtRequest request)
	{
		String imageUrl = null;
		
		InputStream is = null;
		
		try {
			// Retrieve the correct xml-node for the selected image size
			imageUrl = getAlbumArtUrl(getAlbumArtMetaInfo(request), request);

			if(imageUrl != null) {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet get = new HttpGet(imageUrl);
				HttpResponse response = httpClient.execute(get);
				is = response.getEntity().getContent();
				return BitmapFactory.decodeStream(is);
			}
		}
		catch (Exception ex) {
			Log.e("PelvaZo", String.format("Error while downloading album art from [%1$s]", imageUrl), ex);
		}
		finally
		{
			if(is != null) {
				try { is.close(); }
				catch (IOException e) {}
			}
		}
		
		return null;
	}


	/**
	 * Retrieves meta information about the available album art in all sizes and sources the
	 * PelvaZo server can offer. This method never throws; in case of no network, a malformed
	 * server reply or no album art, it returns null. Errors are logged.
	 * <br><br>
	 * Example for a returned document (actual contents depending on what the server could find).
	 * This is an abbreviated version to show only the "main" elements of the expected document 
	 * structure. The elements hidden too deep for this display though, are still expected to be 
	 * available as described:
	 * <pre>
	 * {@code
	 * <albumArt>
	 *   <source>amazon</source>
	 *   <width>500</width>
	 *   <height>500</height>
	 *   <imageUrlCrc32>3372740160</imageUrlCrc32>
	 *   <imageUrl>http://ecx.images-amazon.com/images/I/61QMkVJ1MhL.jpg</imageUrl>
	 *   <smallImageHeight>75</smallImageHeight>
	 *   <smallImageWidth>75</smallImageWidth>
	 *   <smallImageUrl>http://ecx.images-amazon.com/images/I/61QMkVJ1MhL._SL75_.jpg</smallImageUrl>
	 *   <mediumImageHeight>160</mediumImageHeight>
	 *   <mediumImageWidth>160</mediumImageWidth>
	 *   <mediumImageUrl>http://ecx.images-amazon.com/images/I/61QMkVJ1MhL._SL160_.jpg</mediumImageUrl>
	 *   <largeImageHeight>500</largeImageHeight>
	 *   <largeImageWidth>500</largeImageWidth>
	 *   <largeImageUrl>http://ecx.images-amazon.com/images/I/61QMkVJ1MhL._SL500_.jpg</largeImageUrl>
	 *   <artistName>Coldplay</artistName>
	 *   <albumName>The Scientist</albumName>
	 * </albumArt>          
	 * }
	 * </pre>
	 * 
	 * @param request A task containing the necessary parameters for processing the right data.
	 * @return The first {@code albumArt} element, or {@code null}.
	 */
	public static Element getAlbumArtMetaInfo(AlbumArtRequest request)
	{
		InputStream is = null;
		try {
			UrlBuilder builder = new UrlBuilder(URL_GET_ALBUM_ART);
			if(request.getArtist() != null && !"<unknown>".equals(request.getArtist())) {
				builder.appendParam("artist", request.getArtist());
			}
			if(request.getAlbum() != null && !"<unknown>".equals(request.getAlbum())) {
				builder.appendParam("album", request.getAlbum());
			}

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet get = new HttpGet(builder.getUrl());

			HttpResponse response = httpClient.execute(get);
			if(response.getStatusLine().getStatusCode() != 200) {
				Log.e("PelvaZo", "error fetching album art meta info, server responded with: " + response.getStatusLine().getStatusCode());
			}
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// don't resolve external entities from the server reply
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e) {
				// parser doesn't support these features
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			is = response.getEntity().getContent();
			Document doc = db.parse(is);

			// TODO: check for server error

			// get the meta info:
			int len = doc.getElementsByTagName("albumArt").getLength();
			if(len > 0) {
				return (Element) doc.getElementsByTagName("albumArt").item(0);
			}
		}
		catch (Exception ex)
		{
			Log.e("PelvaZo", "Error while retrieving album art meta info from server.", ex);
		}
		finally {
			if(is != null) {
				try { is.close(); }
				catch (Exception e) { }
			}
		}
		return null;
	}
	
	private String getAlbumArtUrl(Element meta, AlbumArtRequest request)
	{
		if(meta == null) {
			return null;
		}
		try {
			// check the image size and retrieve the image sized closest to that (going up)
			// - the images are 500 x 500, 160 x 160 or 75 x 75

			String imgSize = null;

			// determine the image size to get:
			if(request.getWidth() < 1 || request.getHeight() < 1) {
				imgSize = "largeImageUrl";
			} else if(request.getWidth() < WEBSIZE_SMALL && request.getHeight() < WEBSIZE_SMALL) {
				imgSize = "smallImageUrl";
			} else if(request.getWidth() < WEBSIZE_MED && request.getHeight() < WEBSIZE_MED) {
				imgSize = "mediumImageUrl";
			} else {
				imgSize = "largeImageUrl";
			}
Log.d("DEBUGDEBUG", "urlName is: " + imgSize);

			// retrieve the correct image tag:
			Node albumArt = meta.getElementsByTagName(imgSize).item(0);
			// but if it's not there (may not have such a large image), retrieve the medium:
			if(albumArt == null) {
				albumArt = meta.getElementsByTagName("mediumImageUrl").item(0);
			}
			// and if that's not there, fall back on the small image:
			if(albumArt == null) {
				albumArt = meta.getElementsByTagName("smallImageUrl").item(0);
			}

			if(albumArt == null) {
				return null;
			}

			NodeList children = albumArt.getChildNodes();
			if(children == null) {
				return null;
			}

			// the url "element" is a text node (TODO: check that it is a text node),
			// the string is it's value:
			Node url = children.item(0);
			if(url == null) {
				return null;
			}
			return url.getNodeValue();
		}
		catch (Exception ex) {
			Log.e("PelvaZo", "could not parse meta info", ex);
		}

		return null;
	}


}

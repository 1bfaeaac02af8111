/*
 * Buys an album or a song by sending a GET to the region's purchase URL with the item's id as the
 * asin parameter. The token from the constructor authenticates the call in an x-adp-token header.
 * The XML reply is read as a string. If it contains an error element, AmazonErrorParser turns it
 * into an exception that is thrown; otherwise the album or song result parser maps it to purchase
 * info for the item.
 */
package com.pelvazo.partner.amazon.actions;

import android.content.Context;

import com.pelvazo.common.http.HttpUtils;
import com.pelvazo.common.model.AlbumInfo;
import com.pelvazo.common.model.SongInfo;
import com.pelvazo.common.partner.store.AlbumPurchaseInfo;
import com.pelvazo.common.partner.store.SongPurchaseInfo;
import com.pelvazo.partner.amazon.AmazonConfig;
import com.pelvazo.partner.amazon.AmazonHttpClient;
import com.pelvazo.partner.amazon.parsers.AmazonErrorParser;
import com.pelvazo.partner.amazon.parsers.PurchaseAlbumResultParser;
import com.pelvazo.partner.amazon.parsers.PurchaseSongResultParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class Purchaser {
	
	private final Context mContext;
	private final String mDeviceToken;
	private final int mRegionCode;	
	private final String mDeviceId;
		
	public Purchaser(Context context, final String token, int regionCode, String deviceId) {
		mContext = context;
		mDeviceToken = token;
		mRegionCode = regionCode;
		mDeviceId = deviceId;			
	}
	
	/**
	 * Shares the request with purchaseSong; only the id used and the parser that binds the reply
	 * to the album differ.
	 */
	public AlbumPurchaseInfo purchaseAlbum(AlbumInfo album) throws Exception {		
		String xml = purchase(album.album_id);
		return new PurchaseAlbumResultParser(album).parse(xml);
	}

	public SongPurchaseInfo purchaseSong(SongInfo song) throws Exception {
		String xml = purchase(song.song_id);
		return new PurchaseSongResultParser(song).parse(xml);
	}
	
	public String purchase(String id) throws Exception {
		// The item id and device id are concatenated into the query without encoding; the other
		// query parameters are fixed text.
		String url = AmazonConfig.getPurchaseUrl(mRegionCode) + "?firmware=defaultFirmwareVersion&category=Music&associatedLinkTag=YOUR_ASSOCIATE_TAG&asin=" +
					id + "&deviceID=" + mDeviceId + "&deviceTypeID=YOUR_DEVICE_TYPE_ID&format=xml&version=1" ;
		
		// A new client is created for each purchase, and the Android context is passed to it.
		HttpClient client = new AmazonHttpClient(mContext);	
	    
		HttpGet get = new HttpGet(url);	    
	    HttpUtils.addHeader(get, "x-adp-token", mDeviceToken);
	    HttpUtils.addHeader(get, "Content-Type", "text/xml");
	    
	    // No timeout is set here, so this call waits as long as the client allows.
	    HttpResponse response = client.execute(get);
	    // The whole body is read into memory as one string so it can be both checked for errors
	    // and parsed.
	    String xml = EntityUtils.toString(response.getEntity());
	    // A plain substring test: any reply containing "<error>" is treated as a failure.
	    // AmazonErrorParser returns a throwable built from that XML, and it is thrown rather than
	    // returned.
	    if (xml.contains("<error>")) {
	    	throw new AmazonErrorParser().parse(xml);
	    }
	    
	    return xml;
	}	
	
}

package com.pelvazo.common.partner.store;

import com.pelvazo.common.model.AlbumInfo;

/**
 * The result of buying an album; each of album.songs carries its download_url.
 */
public class AlbumPurchaseInfo {

	public AlbumInfo album;
	public long purchase_date;
	public boolean purchased;
}

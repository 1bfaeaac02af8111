package com.pelvazo.common.partner.store;

import com.pelvazo.common.model.SongInfo;

/**
 * The result of buying a song; song.download_url is where to fetch it.
 */
public class SongPurchaseInfo {

	public SongInfo song;
	public long purchase_date;
	public boolean purchased;
}

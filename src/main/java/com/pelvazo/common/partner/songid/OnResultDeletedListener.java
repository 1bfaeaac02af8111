package com.pelvazo.common.partner.songid;

import com.pelvazo.common.model.SongInfo;

/**
 * Told of each song whose search was dropped from the history.
 */
public interface OnResultDeletedListener {

	void onResultDeleted(SongInfo song);
}

package com.motorola.cmp.service;

import com.pelvazo.common.media.MPDStatus;

interface IStatusChangedListener {
    void onStatusChanged(in MPDStatus status);
    boolean isShowingLyrics();
}

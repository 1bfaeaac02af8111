package com.pelvazo.common.media;

parcelable MPDStatus;

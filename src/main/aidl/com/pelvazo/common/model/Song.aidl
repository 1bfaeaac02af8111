package com.pelvazo.common.model;

parcelable Song;

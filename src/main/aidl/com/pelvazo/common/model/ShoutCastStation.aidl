package com.pelvazo.common.model;

parcelable ShoutCastStation;

package com.dorsazo.data;

parcelable TimeSyncInfo;

package com.dorsazo.data;

parcelable ClientInfo;

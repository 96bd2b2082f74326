package com.dorsazo.data;

parcelable UserInfo;

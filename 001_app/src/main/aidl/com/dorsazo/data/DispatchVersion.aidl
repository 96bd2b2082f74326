package com.dorsazo.data;

parcelable DispatchVersion;

package com.dorsazo.data;

parcelable EnvInfo;

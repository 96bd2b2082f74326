package com.dorsazo.data;

parcelable DnsInfo;

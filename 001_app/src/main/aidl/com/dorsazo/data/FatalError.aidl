package com.dorsazo.data;

parcelable FatalError;

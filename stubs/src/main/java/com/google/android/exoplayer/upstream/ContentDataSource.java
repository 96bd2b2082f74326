package com.google.android.exoplayer.upstream;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Stand-in for ExoPlayer 1's ContentDataSource: reads a content uri through the resolver. */
public class ContentDataSource extends StreamDataSource {
    private final ContentResolver resolver;

    public ContentDataSource(Context context) {
        resolver = context.getContentResolver();
    }

    @Override
    protected InputStream openStream(DataSpec dataSpec) throws IOException {
        AssetFileDescriptor afd = resolver.openAssetFileDescriptor(dataSpec.uri, "r");
        if (afd == null) {
            throw new FileNotFoundException("Could not open file descriptor for: " + dataSpec.uri);
        }
        setTotal(afd.getLength() == AssetFileDescriptor.UNKNOWN_LENGTH ? -1 : afd.getLength());
        return afd.createInputStream();
    }
}

package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for ExoPlayer 1's AssetDataSource: reads the uri's path from the context's assets. */
public class AssetDataSource extends StreamDataSource {
    private final AssetManager assets;

    public AssetDataSource(Context context) {
        assets = context.getAssets();
    }

    @Override
    protected InputStream openStream(DataSpec dataSpec) throws IOException {
        String path = dataSpec.uri.getPath();
        if (path.startsWith("/android_asset/")) {
            path = path.substring("/android_asset/".length());
        } else if (path.startsWith("/")) {
            path = path.substring(1);
        }
        InputStream in = assets.open(path, AssetManager.ACCESS_RANDOM);
        setTotal(in.available());
        return in;
    }
}

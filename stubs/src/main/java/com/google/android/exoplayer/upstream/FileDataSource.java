package com.google.android.exoplayer.upstream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stand-in for ExoPlayer 1's FileDataSource: reads a file uri. */
public class FileDataSource extends StreamDataSource {
    @Override
    protected InputStream openStream(DataSpec dataSpec) throws IOException {
        File file = new File(dataSpec.uri.getPath());
        setTotal(file.length());
        return new FileInputStream(file);
    }
}

package app.datasource;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Declares no members; subclasses supply everything DataSource.Factory requires.
 */
public abstract class BaseDataSourceFactory implements DataSource.Factory {
}

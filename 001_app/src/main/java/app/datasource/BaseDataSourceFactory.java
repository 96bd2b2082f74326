package app.datasource;

import com.google.instwall.exoplayer2.upstream.l_2;

/**
 * Declares no members; subclasses supply everything l_2.a_2 requires.
 */
public abstract class BaseDataSourceFactory implements l_2.a_2 {
}

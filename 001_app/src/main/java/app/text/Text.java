package app.text;

/**
 * The name or the value of a NameValuePair, as characters.
 */
public interface Text extends CharSequence {
}

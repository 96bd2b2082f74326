/*
 * Comparable pair exposing a name and a value, both as Text.
 */
package app.keyvalue;

import app.text.Text;

public interface NameValuePair extends Comparable {
    Text getName();

    Text getValue();
}

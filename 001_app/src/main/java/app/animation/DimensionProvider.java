/*
 * Declares one method that resolves an integer size from a Context.
 */
package app.animation;

import android.content.Context;

public interface DimensionProvider {
	
	public int resolveSize(Context context);
}

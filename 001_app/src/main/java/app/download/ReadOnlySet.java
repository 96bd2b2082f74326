/*
 * A HashSet whose add, addAll, clear, remove and removeAll all throw
 * UnsupportedOperationException, since readOnly starts true and nothing in the class resets it.
 */
package app.download;

import java.util.Collection;
import java.util.HashSet;

public class ReadOnlySet extends HashSet {

	private boolean readOnly = true;

	public ReadOnlySet() {
		super();
	}

	public ReadOnlySet(Collection c) {
		// Field initializers run after super(c) returns, so readOnly is still false while the
		// superclass copies c in.
		super(c);
	}

	@Override
	public boolean add(Object object) {
		if (readOnly) {
			throw new UnsupportedOperationException("readonly set!");
		}
		return super.add(object);
	}

	@Override
	public boolean addAll(Collection newElements) {
		if (readOnly) {
			throw new UnsupportedOperationException("readonly set!");
		}
		return super.addAll(newElements);
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("readonly set!");
	}

	@Override
	public boolean remove(Object object) {
		throw new UnsupportedOperationException("readonly set!");
	}

	@Override
	public boolean removeAll(Collection removeElements) {
		throw new UnsupportedOperationException("readonly set!");
	}
}

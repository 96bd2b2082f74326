/*
 * Presents one fixed list as a single-entry ItemSource: every time returns that whole list,
 * indexAt gives -1, timeAt 0, count 1.
 */
package app.source;

import timeline.ItemSource;

import java.util.List;

final class ListBackedSource implements ItemSource {
	private final List items;

	public ListBackedSource(List items) {
		this.items = items;
	}

	@Override
	public int indexAt(long at) {
		return -1;
	}

	@Override
	public long timeAt(int index) {
		return 0;
	}

	@Override
	public List itemsAt(long at) {
		return items;
	}

	@Override
	public int count() {
		return 1;
	}
}

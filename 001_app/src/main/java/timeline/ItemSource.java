package timeline;

import java.util.List;

/**
 * Items laid out on a timeline: which entry is current at a time, when an entry starts, and the
 * items playing at a time.
 */
public interface ItemSource {
	int indexAt(long at);

	long timeAt(int index);

	List itemsAt(long at);

	int count();
}

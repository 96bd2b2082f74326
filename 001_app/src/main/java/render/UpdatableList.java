/*
 * List of Updatable items that updates or resets each element, walking from the last index down to
 * 0.
 */
package render;

import queue.PresizedList;

public class UpdatableList extends PresizedList implements Updatable
{
	public UpdatableList(int capacity)
	{
		super(capacity);
	}

	@Override
	public void update(float inctime)
	{
		for (int i = size() - 1; i >= 0; i--)
			((Updatable)get(i)).update(inctime);
	}

	@Override
	public void reset()
	{
		for (int i = size() - 1; i >= 0; i--)
			((Updatable)get(i)).reset();
	}
}

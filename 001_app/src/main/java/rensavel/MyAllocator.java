/*
 * Hands out fixed-size byte buffers, first from a stack of free buffers and otherwise by
 * allocating a new array of chunkSize bytes, and takes them back through recycle. The constructor
 * can carve the first buffers out of one shared array. Every method that touches the counts is
 * synchronized on the instance. recycle calls notifyAll, so threads blocked in waitUntilBelow
 * re-check the outstanding byte total. trim shrinks the free stack, but first moves the buffers
 * backed by the shared array to the bottom of the stack and always keeps them.
 */
package rensavel;

import java.util.Arrays;
import logging.Logger;
import memory.Buffer;
import memory.BufferPool;
import util.Checks;
import util.Platform;

/**
 * Buffer pool backed by an optional preallocated block.
 */
public class MyAllocator implements BufferPool {

	/**
	 * Counts buffers handed out by obtain and not yet returned. Both new and stacked buffers
	 * count, and getTotalBytes multiplies this by chunkSize.
	 */
	private int allocatedCount;
	private final int chunkSize;
	private int availableCount;
	/**
	 * Free stack whose top is at index availableCount - 1. It starts with 100 spare slots and
	 * doubles in recycle when full.
	 */
	private Buffer[] availableBuffers;
	/**
	 * Shared backing array, sliced into chunkSize pieces at offset index * chunkSize. It is null
	 * when initialCount is 0. recycle accepts a buffer whose data is this array, or any array of
	 * exactly chunkSize bytes.
	 */
	private final byte[] initialData;

	public MyAllocator(int chunkSize, int initialCount) {
		int index = 0;
		Checks.checkArgument(chunkSize > 0);
		Checks.checkArgument(initialCount >= 0);
		this.chunkSize = chunkSize;
		this.availableCount = initialCount;
		availableBuffers = new Buffer[initialCount + 100];
		if (initialCount > 0) {
			// With chunkSize 64 and initialCount 3, this is one 192-byte array with views at
			// offsets 0, 64 and 128.
			initialData = new byte[initialCount * chunkSize];
			for (; index < initialCount; index++) {
				availableBuffers[index] = new Buffer(initialData, index * chunkSize);
			}
		} else {
			initialData = null;
		}
	}

	@Override
	public synchronized Buffer obtain() {
		allocatedCount++;
		int available = this.availableCount;
		Buffer buffer;
		if (available > 0) {
			Buffer[] buffers = this.availableBuffers;
			available--;
			this.availableCount = available;
			buffer = buffers[available];
			// Clearing the popped slot stops the stack from still referencing a buffer the caller
			// now owns.
			buffers[available] = null;
		} else {
			buffer = new Buffer(new byte[chunkSize], 0);
		}
		return buffer;
	}

	public synchronized int getTotalBytes() {
		return allocatedCount * chunkSize;
	}

	@Override
	public int getChunkSize() {
		return chunkSize;
	}

	@Override
	public synchronized void waitUntilBelow(int limit) throws InterruptedException {
		// A loop rather than one wait, because notifyAll wakes every waiter and the total may
		// still exceed limit.
		while (getTotalBytes() > limit) {
			wait();
		}
	}

	@Override
	public synchronized void recycle(Buffer buffer) {
		byte[] data = buffer.data;
		Checks.checkArgument(data == initialData || data.length == this.chunkSize);
		allocatedCount--;
		int available = this.availableCount;
		Buffer[] buffers = this.availableBuffers;
		if (available == buffers.length) {
			this.availableBuffers = Arrays.copyOf(buffers, buffers.length * 2);
		}
		this.availableBuffers[this.availableCount++] = buffer;
		notifyAll();
	}

	@Override
	public synchronized void trim(int targetSize) {
		int start = 0;
		Logger.d("torralix", "%s~ trim: %d", "MyAllocator", targetSize);
		// Keeps enough free buffers to cover targetSize minus the chunks already handed out. For
		// example, targetSize 1000 with chunkSize 256 gives 4 chunks; with allocatedCount 1, 3
		// free buffers are kept.
		int targetCount = Math.max(0, Platform.ceilDivide(targetSize, this.chunkSize) - allocatedCount);
		int available = this.availableCount;
		if (targetCount >= available) {
			return;
		}
		if (this.initialData != null) {
			// count the leading buffers that belong to the preallocated block
			int end = available - 1;
			// This is a two-pointer partition. Shared-array buffers found at the front are kept in
			// place, others found at the back are skipped, and a mismatched pair is swapped. When
			// it ends, start equals the number of shared-array buffers on the stack.
			while (start <= end) {
				Buffer[] buffers = this.availableBuffers;
				Buffer buffer = buffers[start];
				byte[] data = buffer.data;
				byte[] initial = this.initialData;
				if (data == initial) {
					start++;
					continue;
				}
				if (buffers[end].data != initial) {
					end--;
					continue;
				}
				buffers[start] = buffers[end];
				buffers[end] = buffer;
				end--;
				start++;
			}
			// Never trims below the shared-array buffers, since dropping them would not free their
			// backing array.
			targetCount = Math.max(targetCount, start);
			if (targetCount >= this.availableCount) {
				return;
			}
		}
		Arrays.fill(this.availableBuffers, targetCount, this.availableCount, null);
		this.availableCount = targetCount;
	}
}

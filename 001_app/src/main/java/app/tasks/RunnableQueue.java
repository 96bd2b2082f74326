package app.tasks;

import render.Updatable;

import java.util.ArrayList;

public class RunnableQueue
implements Updatable
{
	//VARIABLE
	private final ArrayList runnables;	 //Runnable
	
	//CONSTRUCTOR
	public RunnableQueue()
	{
		this.runnables = new ArrayList();
	}
	
	//***** method *****
	// <update @Updatable>
	@Override
	public synchronized void update(final float deltaTime)
	{
		final ArrayList runnables=this.runnables;
		// Walking from the end lets remove(i) shift nothing still queued, so the newest runnable
		// runs first.
		for (int i = runnables.size() - 1 ; i >= 0 ; --i)
		{
			((Runnable) runnables.remove(i)).run();
		}
	}

	// <reset @Updatable>: drops what is still queued
	@Override
	public synchronized void reset()
	{
		this.runnables.clear();
	}
}

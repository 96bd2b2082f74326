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
		// What was queued before this update runs, oldest first.
		for (int i = runnables.size() ; i > 0 ; --i)
		{
			((Runnable) runnables.remove(0)).run();
		}
	}

	// <reset @Updatable>: drops what is still queued
	@Override
	public synchronized void reset()
	{
		this.runnables.clear();
	}
}

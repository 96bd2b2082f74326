/*
 * Runs queued WorkTasks one at a time on the thread that calls resume, which stays blocked there.
 * When the queue is empty, it waits on its own monitor until WorkThread.postTask notifies it.
 */
package app.worker;

import app.core.Logger2;

import tags.LogTags;

/**
 * looper循环池
 */

public  class TaskLooper {
    private TaskQueue queue;
    private boolean looping = true;

    public TaskLooper(TaskQueue queue){
        if(queue != null){
            this.queue = queue;
        }else{
            this.queue = new TaskQueue();
        }
    }

    private void loop(){
            while(looping){
                WorkTask task = queue.takeTask();
                if(task != null){
                    if(!looping)
                        break;
                    task.execute();
                }else{
                    // Taking again while holding this monitor means a task added after this point
                    // can only notify once wait has released the monitor, so that wake-up cannot
                    // be missed.
                    synchronized(this){
                        task = queue.takeTask();
                        try{
                            if(task == null)
                                wait();
                        }catch(InterruptedException e){
                            Logger2.debugFormat(LogTags.TAG,"%s","[Looper][looping]InterruptedException");
                            if(!looping){
                                return;
                            }
                        }
                    }
                    if(task != null && looping){
                        task.execute();
                    }
                }
            }
    }

      public void resume(){
        looping = true;
        loop();
    }
}

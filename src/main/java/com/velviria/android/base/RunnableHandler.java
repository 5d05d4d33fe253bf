package com.velviria.android.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs Runnables on its looper's thread, either posted, or sent with the caller blocked until the
 * run has finished.
 */
public class RunnableHandler extends Handler {
	private static final int MsgId_Runnable = 1;
	private static final int MsgId_Runnable_Syncly = 2;
	
	//a wrapper class for Runnable arg packing
	private class RunnableWithFence{
		Runnable runnable;
		Object fence;
		boolean done;
		public RunnableWithFence(Runnable r){
			runnable = r;
			fence = new Object();
		}
	};
	
	//this field is to trace runnable's calling, in case a Runnable wants to synchronously send/call another. 
	private long _handlerThreadId;
	/** 
	 * Constructor.
	 * @param looper 
	 * 		Which contribute a message loop just like Handler, will be used to handle Runnable provided. 
	 * */
	public RunnableHandler(Looper looper){
		super(looper);
		// Lets SendRunnable run inline on the looper thread; waiting there would block the very
		// thread that must handle the message.
		_handlerThreadId = looper.getThread().getId();
	}
	
	
	/** 
	 * Post a Runnable with asynchronous calling. Doesn't provide synchronous callback.
	 * @param runnable 
	 * 		The Runnable object that will be executed in the thread of message loop which this RunnableHandler attached to. 
	 * */
	public void PostRunnable(Runnable runnable){
		if(runnable != null){
			sendMessage(obtainMessage(MsgId_Runnable, runnable));
		}
	}
	
	/** 
	 * Send a Runnable with synchronous calling. Will wait the caller's thread until invoking is returned.
	 * @param runnable 
	 * 		The Runnable object that will be executed in the thread of message loop which this RunnableHandler attached to.
	 * 		If it's called in the thread which this RunnableHandler attached, will execute immediately, otherwise future post. 
	 * */
	public void SendRunnable(Runnable runnable){
		if(runnable != null){
			//call directly since it is in the same thread
			if(_handlerThreadId == Thread.currentThread().getId()){
				runnable.run();
			}
			else{
				RunnableWithFence runfence = new RunnableWithFence(runnable);
				// The fence lock is taken before sending. The handler cannot enter its
				// synchronized block and notify until wait() releases the lock, so no notification
				// is lost.
				synchronized(runfence.fence){
					boolean ret = sendMessage(obtainMessage(MsgId_Runnable_Syncly, runfence));
					if(ret){
						// waits until the run has finished; an interrupt is kept for the caller
						boolean interrupted = false;
						while(!runfence.done){
							try {
								runfence.fence.wait();
							} 
							catch (InterruptedException e) {
								interrupted = true;
							}
						}
						if(interrupted){
							Thread.currentThread().interrupt();
						}
					}
					else{
						assert false;
					}
				}
			}
		}
	}
	
	
	@Override
	public void handleMessage(Message msg){
		switch(msg.what){
		case MsgId_Runnable:
			{
				Runnable runnable = (Runnable)msg.obj;
				runnable.run();
			}
			break;
		case MsgId_Runnable_Syncly:
			{
				RunnableWithFence runfence = (RunnableWithFence)msg.obj;
				// Holding the fence here means the runnable starts only after the sender is
				// waiting.
				synchronized(runfence.fence){
					try{
						runfence.runnable.run();
					}
					finally{
						//if anything goes wrong, we must do notify.
						runfence.done = true;
						runfence.fence.notifyAll();
					}
				}
			}
			break;
		}
	}
}

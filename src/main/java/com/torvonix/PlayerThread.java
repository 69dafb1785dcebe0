/*
 * Thread base at maximum priority whose volatile stopped flag lets other threads stop a running
 * player.
 */
package com.torvonix;

/**
 * Base thread holding the stopped flag.
 */
public abstract class PlayerThread extends Thread {

	protected volatile boolean stopped = false;
	
	public PlayerThread() {
		setPriority(Thread.MAX_PRIORITY);		
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public boolean isStopped() {
		return this.stopped;		
	}

}

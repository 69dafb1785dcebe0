package com.torvonix;

public class AudioPlayer extends PlayerThread {
	
	protected PlaybackListener progressListener;
	protected CompletionListener completionListener;
	
	// the thread that plays the audio
	protected PlaybackThread audioThread;
	// byte-array buffers that we will use to store the data
	protected byte [] inputBytes = new byte[16384];
	protected byte [] outputBytes = new byte[32768];	                	
	protected int channelCount = 1;	
	protected int bufferOffset = 0;
	protected int bytesWritten = 0;
	protected boolean released = false;
	protected String label;
	protected byte [] header = new byte[44];
	protected String tag = "";

	// keeps the first channel of 16-bit stereo frames
	protected int convertStereoToMono(byte [] input, byte [] output, int inputLength) {
		int outputIdx = 0;
		int inputIdx = 0;

		for (int i = 0; i < inputLength; i+=4) {
			byte ch1Byte1 = input[inputIdx++];
			byte ch1Byte2 = input[inputIdx++];						

			output[outputIdx++] = ch1Byte1;
			output[outputIdx++] = ch1Byte2;			
			inputIdx +=2;
		}		
		return outputIdx;
	}	
		
	/** 
	 * Sets a completion listener, which returns a call when the playback has finished.
	 * @param listener
	 */
	public void setCompletionListener(CompletionListener listener)
	{
		this.completionListener = listener;		
	}
	
	/**
	 * Stopping also aborts and joins the playback thread.
	 */
	@Override
	public void setStopped(boolean stopped) {
		super.setStopped(stopped);
		if (stopped) {
			releaseImmediately();
		}
	}
	
	/** 
	 * Releases the audio thread, if any, and marks this player as stopped.
	 */
	public synchronized void stopAudio() {
		if (audioThread != null) {
			audioThread.release();
		}
		stopped = true;
	}

	/** 
	 * Asks the audio thread to finish and waits for it.
	 */
	public void finishPlayback() {	                    				
		// The released flag lets only one of finishPlayback() and releaseImmediately() stop and
		// join the thread.
		if (audioThread != null && released == false) {
			released = true;
			audioThread.requestStop();
			try {
				audioThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audioThread = null;	
		}
	}
	
	/** 
	 * Aborts the audio thread and waits for it.
	 */
	public void releaseImmediately() {
		if (audioThread != null && released == false) {    				    		
			DebugLog.logInfo("releaseImmediately() was invoked..");
			released = true;			
			audioThread.setAborted(true);
			try {
				audioThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audioThread = null;
		}    			
	}
	
	public interface CompletionListener {
		public void onCompleted();
	}

	@Override
	public void run() {
		DebugLog.logError("AudioPlayer.run() is not currently implemented.  Use FilterPlayer.run() instead..  ");
	}
	
}

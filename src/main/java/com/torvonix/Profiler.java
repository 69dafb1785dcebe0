package com.torvonix;

import android.os.SystemClock;

/**
 * One shared instance with 100 section timers. Section 99 times a whole frame, and frames are
 * counted only through endFrame().
 */
public class Profiler
{

	public static Profiler instance = new Profiler();

	
	private int frameCount; // this is the number of frames
	private boolean inFrame = false;
	private SectionTimer[] sections = new SectionTimer[100];

	public Profiler()
	{
		for (int i = 0; i < 100; i++)
			sections[i] = new SectionTimer();
	}

	public void countFrame()
	{
		frameCount++;
	}

	public void startSection(int sectionId)
	{
		// Ids of 100 or more are ignored.
		if (sectionId < 100)
		{
			sections[sectionId].setStartTime(SystemClock.uptimeMillis());
			// if this is the main section, then we treat it as it's a new frame
			if (sectionId == 99) {
				inFrame = true;
			}
		}
	}

	public void reset()
	{
		for (int i = 0; i < 100; i++)
		{
			sections[i].reset();
		}
		frameCount = 0;
	}

	public void endSection(int sectionId)
	{
		if (sectionId < 100)
		{
			sections[sectionId].recordElapsed(SystemClock.uptimeMillis());
			// if this is the main section, then the frame has ended
			if (sectionId == 99) {
				inFrame = false;
			}
		}
	}

	public void report()
	{
		if (frameCount > 0)
		{
			DebugLog.logInfo("*******************************************");
			for (int i = 0; i < 100; i++)
			{
				long avg = sections[i].getAverage(frameCount);
				// Sections never timed, or always 0 ms, are skipped.
				if (sections[i].getMaxTime() != 0) {
					DebugLog.logInfo("prof: " + i + " avg/frame = " + avg + ", min=" + sections[i].getMinTime() + ", max=" + sections[i].getMaxTime());
				}
			}
		}
	}

	/**
	 * 
	 * endFrame() can be invoked if you're not inside of a frame.
	 */
	public void endFrame() {
		// Ends and counts a frame only while section 99 is open, so a repeated call adds nothing.
		if (inFrame) {
			endSection(99);
			countFrame();
		}
	}
	
	protected class SectionTimer
	{
		private long startTime;
		private long totalTime;
		private long minTime = Long.MAX_VALUE;
		private long maxTime;

		public long getMaxTime() {
			return maxTime;
		}

		public long getAverage(int numFrames) {
			if (numFrames > 0) {
				return totalTime / numFrames;
			}
			else {
				return 0;
			}
		}

		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}

		public long getMinTime() {
			return minTime;
		}


		public void recordElapsed(long endTime)
		{
			long elapsed = endTime - startTime;
			totalTime += elapsed;
			// A max of 0 means no sample recorded yet; min starts above any sample, so a genuine 0
			// stays.
			if (elapsed < minTime)
				minTime = elapsed;
			if ((maxTime == 0) || (elapsed > maxTime))
				maxTime = elapsed;
		}

		public void reset()
		{
			totalTime = 0;
			startTime = SystemClock.uptimeMillis();
			minTime = Long.MAX_VALUE;
			maxTime = 0;
		}
	}

}

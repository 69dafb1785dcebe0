package com.torvonix;

import com.torvonix.effect.AudioEffect;
import com.torvonix.effect.FrameProcessor;
import org.jtransforms.fft.FloatFFT_1D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Reads a 16-bit PCM WAV stream and runs each frame through pre-filters, FFT-domain frame filters,
 * overlap-add, post-filters and optional resampling. The result is either played or written as
 * WAV.
 */
public class FilterPlayer extends AudioPlayer {

	static public boolean profilingEnabled = false;

	private static int instanceCount = 0;

	// working frame buffer that is transformed and filtered
	protected float[] floatBuffer = new float[8192];
	// scratch buffer used for reading data; 
	// the data is read into this buffer first, then copied
	// into the floatBuffer
	protected float[] scratchBuffer = new float[8192];
	
	// set by requestStop(), and by run() when an I/O error cuts the run short
	private volatile boolean stopRequested = false;
	private boolean playAudio = false;

	private ArrayList<AudioEffect> preFilters           = new ArrayList<AudioEffect>();
	private ArrayList<FrameProcessor> filters           = new ArrayList<FrameProcessor>();
	private ArrayList<AudioEffect> postFilters          = new ArrayList<AudioEffect>();  	

	protected WavSpectrumReader filter;

	private float[] overlap;
	private int frameSize;

	protected FloatFFT_1D fft;
	private float[] window;
	private int halfLength;

	private boolean overlapAdd = false;
	private int channels;

	private long delayMillis = 0L;

	private InputStream input;
	private OutputStream outputStream;
	private AudioSink writer;
	int resampleDown;
	int resampleUp;
	private float [] interpBuffer;
	private int progressDivisor;
	private boolean dumpProfile;


	/**
	 * Reads up to numFrames 16-bit frames into floatBuff at destOffset and returns what
	 * pcm16ToFloat reports. 512 mono frames request 1024 bytes; 512 stereo frames request 2048
	 * bytes, which are then reduced to the first channel.
	 */
	private int readFrames(InputStream in, float[] floatBuff, int numFrames, int destOffset) throws IOException {
		// read frames (16-bit samples)
		int bytesRead = 0;
		int bytesToRead = numFrames * 2 * channelCount;
		bytesRead = in.read(inputBytes, 0, bytesToRead);

		// if it's 2 channels
		if (channelCount == 2) {
			// convert 2 channels to 1
			bytesRead = convertStereoToMono(inputBytes, inputBytes, bytesRead);		
		}
		
		return WavUtils.pcm16ToFloat(inputBytes, bytesRead, floatBuff, destOffset);
	}

	private void updateFilters(int blockSize) {
		// let the pre-filter know the block size
		for (int i = 0; i < preFilters.size(); i++) {
			preFilters.get(i).prepare(blockSize);
		}

		// update frame-filter block-sizes
		for (int i = 0; i < filters.size(); i++) {
			filters.get(i).setBlockSize(blockSize);
		}

		// update any post filter block size
		for (int i = 0; i < postFilters.size(); i++) {
			postFilters.get(i).prepare(blockSize);
		}
	}

	/**
	 * Sets the frame geometry; setSampleRates() and run() size their work from frameSize and
	 * overlap, so this must run first.
	 */
	private void init(int frameSz, boolean overlapAdd, int channels)
	{
		this.frameSize = frameSz;
		this.overlapAdd = overlapAdd; 
		this.channels = channels;

		fft = new FloatFFT_1D(frameSize);

		// Hann window
		window = new float[frameSize];    	
		for (int i = 0; i < frameSize; i++)
		{
			window[i] = 0.5f - 0.5f * (float)Math.cos(2 * Math.PI * i / frameSize);
		}    	

		overlap = new float[frameSize];    	
		for (int i = 0; i < frameSize; i++)
		{
			overlap[i] = 0;
		}

		// halfLength is the hop size: 256 for the default frame of 512.
		halfLength = frameSize / 2;    	
		progressDivisor = WavUtils.getDefaultSampleRate() * 2;
		resampleUp = 1;
		resampleDown = 1;
	}

	private float[] applyFilterList(float[] input, int offset)
	{
		for (int i = 0; i < filters.size(); i++)
		{
			filters.get(i).process(input, null, offset);
		}
		return input;
	}

	private float[] applyPreFilters(float[] input, int offset, int frameCount)
	{
		for (int i = 0; i < preFilters.size(); i++)
		{
			preFilters.get(i).process(input, offset, frameCount);
		}
		return input;
	}
	
	private float[] applyFilterListSide(float[] input, float[] sideChainInput, int offset)
	{
		for (int i = 0; i < filters.size(); i++)
		{
			filters.get(i).process(input, sideChainInput, offset);
		}
		return input;    
	}

	private float[] applyPostFilters(float[] input, int offset, int frameCount)
	{
		for (int i = 0; i < postFilters.size(); i++)
		{
			postFilters.get(i).process(input, offset, frameCount);
		}
		return input;
	}

	/**
	 * Called once from the constructor and balanced by unregisterInstance() in cleanup().
	 */
	private static synchronized void registerInstance() {
		instanceCount++;
		DebugLog.logInfo("FilterPlayer instance count=" + instanceCount);
	}

	private static synchronized void unregisterInstance() {
		instanceCount--;    	
		DebugLog.logInfo("FilterPlayer instance count=" + instanceCount);
	}
	
	
	/**
	 * Constructor
	 * 
	 * @param input the WAV stream to play; its 44-byte header is skipped
	 */
	public FilterPlayer(InputStream input) {
		this.input = input;
		// Defaults: 512-sample frames, overlap-add enabled, one output channel.
		init(512, true, 1);
		registerInstance();
	}

	private void resetFilters() {
		// flush any filter delays
		for (int i = 0; i < filters.size(); i++) {
			filters.get(i).flush();
		}
		// flush any pre-filter delays
		for (int i = 0; i < preFilters.size(); i++) {
			preFilters.get(i).flush();
		}		 
	}
	
	/**
	 * setStopped() also aborts and joins the playback thread, so this blocks until that thread
	 * ends.
	 */
	public void requestStop() {
		this.stopRequested = true;
		this.setStopped(true);
	}
	
	/**
	 * Reduces both rates by their gcd: 44100 in and 22050 out give up 2, down 1, ratio 0.5 and an
	 * interp buffer of round(0.5 * 1.2 * 512) = 307 floats. Reads overlap.length, so init() must
	 * already have run, as the constructor ensures.
	 */
	public void setSampleRates(int input, int output) {
		int gcd = WavUtils.gcd(input, output);    		
		int up = input / gcd;    		
		int down = output / gcd;
		float ratio = (float)down / up;
		// calculate how much space we'll need for the worst-case scenario
		int size = Math.round(ratio * 1.2f * overlap.length);    		    		
		DebugLog.logInfo("interp buffer size = " + size);
		interpBuffer = new float[size];
		resampleUp = up;
		resampleDown = down;    				
	}

	public void setDelayMillis(long delayMillis) {
		this.delayMillis = delayMillis;
	}
	
	/**
	 * Adds a pre-filter, which is called before the data is sent to the frame-based filters.
	 * 
	 * @param filter
	 */
	public void addPreFilter(AudioEffect filter)
	{
		preFilters.add(filter);
	}

	/** 
	 * Adds a frame-based filter to the filter chain.
	 * @param proc
	 */
	public void addFilter(FrameProcessor proc)
	{
		filters.add(proc);
	}
	
	public void setFilter(WavSpectrumReader filter) {
		this.filter = filter;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public void setDumpProfile(boolean dumpProfile) {
		this.dumpProfile = dumpProfile;
		
	}

	public void addPostFilter(AudioEffect filter) {
		postFilters.add(filter);
		
	}

	public boolean isStopRequested() {
		return this.stopRequested;
		
	}
	
	/**
	 * Runs at the end of run() on every exit path. Filters are flushed before the playback thread
	 * is drained, and listeners fire only after input and writer are closed.
	 */
	public void cleanup() {
		// call "flush" on any filters to reset any delays or internal states
		resetFilters();
		// when playing, let the audio thread finish its buffer
		if (playAudio) {			
			// Blocks until the playback thread has played out its queue.
			finishPlayback();
		}
		if (input != null) {			
			try {
				this.input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
		if (writer != null) {
			try {
				writer.flush();
				writer.close();
			} catch (Exception e) {
				DebugLog.logError(e.getMessage());
			}
		}
		
		// When playing, the playback thread has already told the progress listener.
		if (progressListener != null && !playAudio) {
			progressListener.onFinished();
		}
		if (completionListener != null) {
			completionListener.onCompleted();
		}
		if (filter != null)
			filter.close();
		
		unregisterInstance();		
	}
	
	@Override
	public void run() {
		if (this.isStopped()) {
			cleanup();
			return;
		}
		
		// if the playback is delayed, we a simply going to sleep
		if (delayMillis > 0) {
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e1) {
			}
		}
		// the playback may have been stopped while the delay was going on
		if (this.isStopped()) {
			cleanup();
			return;
		}

		Profiler.instance.reset();    	
		audioThread = null;

		try {
        	// skip the WAV header
            byte[] buff = new byte[44];
            // The header bytes are discarded unparsed; the sample layout is taken from
            // channelCount.
            WavUtils.readFully(input, buff, 0, 44);

			// An output stream selects WAV writing; without one the audio goes to a
			// PlaybackThread.
			if (outputStream != null) {
				playAudio = false;
				writer = new WavOutputStream(outputStream);
			}
			else {  
				playAudio = true;
			}                     

			if (writer != null && writer.isSeekable()) {
				WavUtils.writeWavHeader(writer, WavUtils.getDefaultSampleRate(), 1, 0);	  
			}
			if (playAudio) {
				audioThread = new PlaybackThread(channels);
				audioThread.setListener(progressListener);
				audioThread.setTags(tag, label);                		
				audioThread.start();
			}    			


			updateFilters(frameSize);
			
			// indicates whether the frames go through the FFT and the frame filters,
			// or are just copied (pass-through)
			boolean doResynth = true;
			int numFrames = 0;
			int totalFrames = 0;
			
			// Without frame filters there is no FFT and no overlap-add; frames pass through and
			// each pass emits the frames it read.
			if (filters.size() == 0) {
				overlapAdd = false;
				doResynth = false;                    		
			}

			int minFrames = 0;
			
			// spectrum base pointer, i.e. the current pointer into the buffer
			int spectrumPtr = -1;
			// number of spectra held by the filter
			int spectra = 0;
			float [] spectrum = null;
			// grab the spectrum length.  If a filter hasn't been specified,
			// it doesn't matter, as we won't use it anyway.
			if (filter != null) {
				spectra = filter.spectrumCount();
			}
			
			int readStart = 0;
			
			// while we're running
			while (true) {
								    			
				// if we've been stopped
				if (isStopped()) 
	    			break;
								
				// start timing the whole frame
				Profiler.instance.startSection(99);
								
				// In overlap-add mode the last halfLength input samples of the previous frame were
				// moved to the front of scratchBuffer, so only frameSize - readStart new frames
				// are read after them. With 512 that is 256 new frames at offset 256.
				minFrames = readStart;

				// read a bunch of samples, and store the buffer
				if (profilingEnabled) Profiler.instance.startSection(0);
				numFrames = readFrames(input, scratchBuffer, frameSize - minFrames, minFrames);
				if (profilingEnabled) Profiler.instance.endSection(0);				
														    				

				// optional prefilter functions, applied to the newly read samples
				if (profilingEnabled) Profiler.instance.startSection(12);
				int routeFrames = minFrames;
				if (numFrames > 0) {
					routeFrames += numFrames;
					applyPreFilters(scratchBuffer, minFrames, numFrames);
				}				
				if (profilingEnabled) Profiler.instance.endSection(12);


				// check to see if there's any more data to process...
				if (routeFrames > 0) {
					
					if (profilingEnabled) Profiler.instance.startSection(1);
					WavUtils.copyFloats(scratchBuffer, 0, floatBuffer, 0, routeFrames);
					// A short last frame is padded with silence, not the previous frame's output.
					WavUtils.fillFloat(floatBuffer, routeFrames, frameSize, 0);
					if (profilingEnabled) Profiler.instance.endSection(1);

					// process filter lists (i.e. called FFT)
					if (doResynth) {
						// forward FFT
						if (profilingEnabled) Profiler.instance.startSection(3);
						fft.realForward(floatBuffer, 0);
						// after an FFT, we then get the appropriate spectrum
						if (filter != null) {
							// get the spectral section we'll pass down to the 
							// other sub-transforms
							++spectrumPtr;
							if (spectrumPtr >= spectra)
								spectrumPtr = 0;
							spectrum = filter.getSpectrum(spectrumPtr);
						}
						if (profilingEnabled) Profiler.instance.endSection(3);

						if (profilingEnabled) Profiler.instance.startSection(4);
						if (filter != null) {
							applyFilterListSide(floatBuffer, spectrum, 0);
						} // without a spectrum filter the frame filters run without side-chain input
						else {
							applyFilterList(floatBuffer, 0);
						}
						if (profilingEnabled) Profiler.instance.endSection(4);

						// inverse FFT
						if (profilingEnabled) Profiler.instance.startSection(5);
						fft.realInverse(floatBuffer, true);
						if (profilingEnabled) Profiler.instance.endSection(5);
					}
								
					// after processing the IFFT data, apply an overlap-add
					if (profilingEnabled) Profiler.instance.startSection(6);
					// Overlap-add with a hop of halfLength: each windowed inverse frame is added
					// onto the tail of the previous one. The window is periodic Hann, so window[n]
					// + window[n + halfLength] == 1; with frameSize 512, window[0] + window[256] =
					// 0 + 1.
					if (overlapAdd) {	                		
						for (int i = 0; i < halfLength; i++) {	
								overlap[i*2]   += floatBuffer[i*2]   * window[i*2];
								overlap[i*2+1] += floatBuffer[i*2+1] * window[i*2+1];
						}
					}                		
					if (profilingEnabled) Profiler.instance.endSection(6);

					// post-filter, resample and convert to PCM bytes
					int routeBytes = 0;
					if (profilingEnabled) Profiler.instance.startSection(7);
					// With overlap-add only the first halfLength samples of overlap are emitted,
					// since only they have received both overlapping frames; without it the whole
					// frame is emitted.
					if (overlapAdd) {
						applyPostFilters(overlap, 0, halfLength);
						// do we have a resample buffer?
						float [] resampleBuff = overlap;
						int numResampledFrames = halfLength;
						if (interpBuffer != null) {
							// interpBuffer exists only after setSampleRates(); otherwise output
							// stays at the input rate.
							numResampledFrames = WavUtils.resampleFloat(overlap, interpBuffer, numResampledFrames, resampleUp, resampleDown, 0);
							resampleBuff = interpBuffer;
						}
						if (playAudio) {
							// Playback picks the PCM packing by channels; file output always uses
							// the default packing.
							if (channels == 2) {
								routeBytes = WavUtils.floatToPcm16Quad(resampleBuff, numResampledFrames, outputBytes);
							}
							else {
								routeBytes = WavUtils.floatToPcm16Stereo(resampleBuff, numResampledFrames, outputBytes);
							}
						}
						else {
							routeBytes = WavUtils.floatToPcm16Default(resampleBuff, numResampledFrames, outputBytes);
						}
					}
					else {
						applyPostFilters(floatBuffer, 0, routeFrames);
						float [] resampleBuff = floatBuffer;
						int numResampledFrames = routeFrames;
						if (interpBuffer != null) {
							numResampledFrames = WavUtils.resampleFloat(floatBuffer, interpBuffer, numResampledFrames, resampleUp, resampleDown, 0);
							resampleBuff = interpBuffer;
						}
						if (playAudio) {
							if (channels == 2) {
								routeBytes = WavUtils.floatToPcm16Quad(resampleBuff, numResampledFrames, outputBytes);
							}
							else {
								routeBytes = WavUtils.floatToPcm16Stereo(resampleBuff, numResampledFrames, outputBytes);
							}						
						}
						else {
							routeBytes = WavUtils.floatToPcm16Default(resampleBuff, numResampledFrames, outputBytes);
						}						
					}
					if (profilingEnabled) Profiler.instance.endSection(7);

														
					// if we've stopped, then ignore the remaining data since we're no
					// longer going to be playing it
					if (isStopped()) {
						break;
					}
					
					// write the audio out
					if (playAudio) {
						// setStopped() on another thread may have aborted the playback thread and
						// cleared this field, so it is read once.
						PlaybackThread playbackThread = audioThread;
						if (playbackThread == null) {
							break;
						}
						if (profilingEnabled) Profiler.instance.startSection(31);
						playbackThread.enqueue(outputBytes, 0, routeBytes);
						if (profilingEnabled) Profiler.instance.endSection(31);
					}
					
					// write the data out 						
					if (profilingEnabled) Profiler.instance.startSection(8);
					if (writer != null) {
						writer.write(outputBytes, 0, routeBytes);
						// A streaming writer sets stopped after its first write, so the loop ends
						// at the next isStopped() check and only one block is written per run.
						if (writer.isStreaming()) {
							stopped = true;
						}
					}
					if (profilingEnabled) Profiler.instance.endSection(8);

					// Progress is round(totalFrames / progressDivisor * 10), so a totalFrames
					// equal to progressDivisor reports 10.
					totalFrames += routeBytes * channelCount;

					if (playAudio == false) {
						if (progressListener != null) {
							if (profilingEnabled) Profiler.instance.startSection(13);
							// report the progress
							int count = Math.round((float)totalFrames / progressDivisor * 10);
							progressListener.onProgress(tag, label, count);
							if (profilingEnabled) Profiler.instance.endSection(13);
						}
					}

					if (profilingEnabled) Profiler.instance.startSection(9);
					// shift-copy the first half of the overlap buffer over
					if (overlapAdd) {
						// left-shift the 2nd half of the overlap buffer, and store it into the first half (copy)
						WavUtils.copyFloats(overlap, halfLength, overlap, 0, halfLength);
						// clear the last half of the buffer
						WavUtils.fillFloat(overlap, halfLength, overlap.length, 0);
					}
					if (profilingEnabled) Profiler.instance.endSection(9);

					if (profilingEnabled) Profiler.instance.startSection(10);
					if (overlapAdd) {
						// copy the 2nd half of the audio buffer to the 1st half
						WavUtils.copyFloats(scratchBuffer, halfLength, scratchBuffer, 0, halfLength);
						readStart = halfLength;
					}
					else {
						readStart = 0;
					}
					// At end of input the retained half is still processed once. Resetting
					// readStart makes the next read start at 0, so an empty read there gives
					// routeFrames 0 and ends the loop.
					if (numFrames <= 0) {
						readStart = 0;
					}	
					if (profilingEnabled) Profiler.instance.endSection(10);					
					
				}
				else {
					break;
				}

				Profiler.instance.endFrame();
				
				// let other threads run
				Thread.yield();
			
			}
	    		
		} catch (IOException e) {
			DebugLog.logError(e.getMessage());
			// Marks the run as not completed, as a stop does, for the completion listener.
			stopRequested = true;
		}
		finally {
			// endFrame() closes the frame section if the loop broke out mid-frame and does nothing
			// otherwise.
			if (dumpProfile) {
				Profiler.instance.endFrame();
				// dump profile information
				Profiler.instance.report();				
			}
			
			// clean up and let go
			cleanup();
		}
	}        
}

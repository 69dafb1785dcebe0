/*
 * Runs a voice recorder screen. A RawRecorder writes mono audio into a pipe, a worker thread
 * copies it into temp.wav, and a SpectralProcessor pass writes cleaned.wav; on completion the old
 * current.wav is archived as a timestamped history file and cleaned.wav becomes current.wav.
 * Playback looks up the spinner's key in effectsByName, whose VoiceEffect builds a FilterPlayer
 * chain that startPlayback pipes into a second, delayed FilterPlayer. The player deques,
 * rawRecorder and historyFiles are shared by UI and worker threads under locks, while a stack of
 * status labels drives the blinking text. onCreate must set file names and maps before onResume
 * sets storageDir.
 */
package com.torvonix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.torvonix.AmplitudeListener;
import com.torvonix.AudioPlayer;
import com.torvonix.DebugLog;
import com.torvonix.DirectionalInputStream;
import com.torvonix.FilterPlayer;
import com.torvonix.KeyValuePair;
import com.torvonix.PicolaInputStream;
import com.torvonix.RawRecorder;
import com.torvonix.RecordingProgressListener;
import com.torvonix.RecordingVisualizerView;
import com.torvonix.VisualizerView;
import com.torvonix.VoiceEffectEntry;
import com.torvonix.WavSpectrumReader;
import com.torvonix.WavUtils;
import com.torvonix.effect.AverageMixEffect;
import com.torvonix.effect.BandNormalizer;
import com.torvonix.effect.DelayEffect;
import com.torvonix.effect.FlangerEffect;
import com.torvonix.effect.GainEffect;
import com.torvonix.effect.ModulationEffect;
import com.torvonix.effect.SideEffect;
import com.torvonix.effect.SpectralProcessor;
import com.torvonix.effect.TremoloEffect;
import com.torvonix.ultra_voice_changer_2.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements AmplitudeListener,RecordingProgressListener {

	/**
	 * Posts the toast to the main-looper handler, so recorder, worker and player callbacks can
	 * call it from their own threads; uiHandler must already exist, which is why onCreate creates
	 * it first.
	 */
	private void showToast(final String text,final int duration){

		uiHandler.post(new Runnable() {
			
			public void run() {
				Toast.makeText(MainActivity.this, text, duration).show();
			}
		});
		
	}
	
	private void refreshBlinkText(){

		synchronized(blinkTextQueue){

			if(blinkTextQueue.size()==0){
				
				uiHandler.post(new Runnable() {
					
					public void run() {
						blinkTextView.clearAnimation();
						blinkTextView.setVisibility(View.INVISIBLE);
					}
				});
				
			}
			else{
				// The head is the most recently pushed label still in the queue; it is read under
				// the lock, but the view is only changed later in the posted runnable.
				final String text = blinkTextQueue.getFirst();
				
				uiHandler.post(new Runnable() {
					
					public void run() {

						if(blinkTextView.getVisibility()==View.INVISIBLE){
							blinkTextView.setVisibility(View.VISIBLE);
						}
						
						blinkTextView.setText(text);
						// The map value is unboxed here, so every label ever pushed must be a key
						// of colorsByLabel or this line throws; "READY.." is the only label shown
						// without blinking, and it also switches to the idle visualizer.
						blinkTextView.setTextColor(colorsByLabel.get(text));
						blinkTextView.clearAnimation();
						
						if(text.equals("READY..")==false){
							Animation blinkingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), 
									R.anim.blinking_animation);
							blinkTextView.startAnimation(blinkingAnimation);
						}
						else{
							showIdleVisuals();
						}
					}
				});
				
			}
			
		}
	}

	/**
	 * Labels form a stack: the newest label goes in front and is the one shown. For example,
	 * pushing "PLAY" over "READY.." shows "PLAY", and popping "PLAY" brings "READY.." back.
	 */
	public void pushBlinkText(String label){
		synchronized(blinkTextQueue){
			blinkTextQueue.push(label);
		}
		refreshBlinkText();
	}
	/**
	 * Removes only the first matching entry, so a label pushed twice needs two pops; popping an
	 * absent label just redraws the current head, and onCreate uses popBlinkText("") on the empty
	 * queue to hide the view.
	 */
	public void popBlinkText(String label){
		synchronized(blinkTextQueue){
			blinkTextQueue.removeFirstOccurrence(label);
		}
		refreshBlinkText();
	}
	
	/**
	 * Drops every label, "CLEANING NOISE" included, and leaves "READY.." as the only entry;
	 * stopAll and onResume use it to return the status to idle.
	 */
	public void resetBlinkTextState(){
		synchronized(blinkTextQueue){
			blinkTextQueue.clear();
		}
		pushBlinkText("READY..");
	}
	
	private String getResourceString(int id){
		return getResources().getString(id);
	}
	
	/**
	 * Opaque ARGB colors passed to setTextColor in refreshBlinkText; the keys must match,
	 * character for character, the literals given to pushBlinkText and popBlinkText.
	 */
	private void initColorMap(){

		colorsByLabel = new HashMap<String,Integer>(){
        {
        	put("REC",0xffff0000);
        	put("PLAY",0xff007e00);
        	put("READY..",0xff007e00);
        	put("CLEANING NOISE",0xff0000ff);
        	
        }};
	}
	
	/**
	 * Reads a boolean resource, so the answer follows the resource qualifiers of the device
	 * configuration; onCreate locks everything that is not a tablet to portrait from this result.
	 */
	static public boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

	/**
	 * Keys must equal the keys that VoiceEffectEntry reads from the voice_effects_array resource;
	 * a key missing here makes playFile log an error and fall back to NormalEffect. The effect
	 * classes have no fields, so one instance per key is reused for every playback.
	 */
	private void initEffectMap(){
		effectsByName = new HashMap<String,VoiceEffect>(){
        {
        	put("possessed",new PossessedEffect());
        	put("robot 2",new Robot2Effect());
        	put("robot 3",new Robot3Effect());
        	put("robot 4",new Robot4Effect());
        	put("robot 5",new Robot5Effect());
        	put("robot",new RobotEffect());
        	put("saw man",new SawManEffect());
        	put("slow backwards",new SlowBackwardsEffect());
        	put("slow motion",new SlowMotionEffect());
        	put("slow normal",new SlowNormalEffect());
        	put("alien 2",new Alien2Effect());
        	put("alien",new AlienEffect());
        	put("backwards",new BackwardsEffect());
        	put("deep",new DeepEffect());
        	put("bee",new BeeEffect());
        	put("cyborg",new CyborgEffect());
        	put("cyborg 2",new Cyborg2Effect());
        	put("deep metal",new DeepMetalEffect());
        	put("echo",new EchoEffect());
        	put("fast backwards",new FastBackwardsEffect());
        	put("fast normal",new FastNormalEffect());
        	put("freaky 2",new Freaky2Effect());
        	put("freaky",new FreakyEffect());
        	put("hyper",new HyperEffect());
        	put("metal chipmunk",new MetalChipmunkEffect());
        	put("metal",new MetalEffect());
        	put("helium",new HeliumEffect());
        	put("chipmunk",new ChipmunkEffect());
        }};
	}
	
	/**
	 * Does nothing when a recorder still exists or the pipe cannot be connected. Otherwise it
	 * starts the recorder writing into the pipe and a worker that copies the pipe to temp.wav,
	 * drops recordings that are too short and then starts noise cleaning.
	 */
	private void createRawRecorder(){
	
		if(rawRecorder!=null){
			DebugLog.logInfo("rawRecorder is already not null. ignoring createRawRecorder request..");
			return;
		}
		
		// A 64000-byte pipe buffer lets the recorder run that far ahead of the copying worker
		// before its writes wait for the reader.
		final PipedInputStream pipedInputStream = new PipedInputStream(64000);
		PipedOutputStream pipedOutputStream;
		
		try {
			pipedOutputStream = new PipedOutputStream(pipedInputStream);
		} catch (IOException e1) {
			DebugLog.logError(e1.getMessage());
			return;
		}
		
		rawRecorder = new RawRecorder();
		rawRecorder.setOutputStream(pipedOutputStream);
		rawRecorder.setErrorListener(new RawRecorder.RecordingErrorListener() {
			
			@Override
			public void onError(final String reason) {
				onRecordingError(reason);
			}
		});
		// Progress and amplitude callbacks arrive in currentRecordingProgressState and
		// updateAmplitude; the error listener routes to onRecordingError.
		rawRecorder.setProgressListener(this);
		rawRecorder.setAmplitudeListener(this);
		// 1800 seconds caps a single recording at 30 minutes.
		rawRecorder.setMaxRecordingSeconds(1800);
		
		// Captured in a final local so the listener reads the failure flag from this recorder
		// instance, not from whatever the rawRecorder field holds when onFinished runs.
		final RawRecorder myRecorder = rawRecorder;
		rawRecorder.setFinishedListener(new RawRecorder.RecordingFinishedListener() {
			
			@Override
			public void onFinished() {
				
				boolean isRecordingFailed = myRecorder.isRecordingFailed();
				
				clearRawRecorder(rawRecorder);
				
				// The failure alert is built and shown on the UI thread; its only button dismisses
				// it, and nothing else is undone.
				if(isRecordingFailed){
					
					uiHandler.post(new Runnable() {
						
						public void run() {
							String content = getResourceString(R.string.recording_instance_error);
							
							createMessageDialog(content,new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, "Error", R.drawable.ic_dialog_alert).show();
							
						}
					});
				}
			}
		});
		
		// One channel; getWavFileSize divides the byte length by the sample rate times two, which
		// counts one two-byte sample per frame.
		rawRecorder.setNumChannels(1);
		rawRecorder.start();
		
		//worker to pipe rawRecorder to temp wav file
		Thread worker=new Thread(){
			@Override
			public void run() {
				
				try{
					// The worker waits a second before opening temp.wav; during that time the pipe
					// holds up to 64000 bytes, and a full pipe makes the recorder's writes wait
					// rather than drop data.
					sleep(1000);
				}
				catch(InterruptedException e){
					//ignored
				}
				
				FileOutputStream recordedOutputStream = null;
				// temp.wav is created or truncated here; while the history index is -1,
				// getCurrentPlayFile prefers it over current.wav.
				File tempFile = new File(storageDir,tempFileName);
				
				try{
					recordedOutputStream = new FileOutputStream(tempFile);
				}
				catch(FileNotFoundException e){
					showToast("Unable to create output file for recording..", Toast.LENGTH_LONG);
					// Closing the read end makes the recorder's writes fail instead of blocking on
					// a full pipe, so the recording ends.
					try{
						pipedInputStream.close();
					}
					catch(IOException e2){
						DebugLog.logError(e2.getMessage());
					}
					return;
				}
				
				byte[] pipeBuffer=new byte[4096];
				int numReadBytes;
				
				try{
					// Copies in 4096-byte chunks until read returns -1, which happens once the
					// writer side is closed and the buffer is drained; a read error ends the copy
					// early, but the file is still closed and checked below.
					while(true){
						numReadBytes=pipedInputStream.read(pipeBuffer,0,pipeBuffer.length);
						if(numReadBytes<0){
							break;
						}
						
						recordedOutputStream.write(pipeBuffer,0,numReadBytes);
					}
					
				}
				catch(IOException e){
					DebugLog.logError(e.getMessage());
				}

				try{
					DebugLog.logInfo("closing piped input stream..");
					// Closing the read end after the copy ends makes any further recorder writes
					// fail rather than wait on a pipe nobody drains.
					pipedInputStream.close();
				}
				catch(IOException e){
					DebugLog.logError(e.getMessage());
				}

				try{
					recordedOutputStream.close();
					DebugLog.logInfo("finished writing to: "+tempFileName);
				}
				catch(IOException e){
					DebugLog.logError(e.getMessage());
				}

				// The size is whole seconds rounded down, header bytes included, so a recording
				// under three seconds is deleted; the duration display is refreshed 3000 ms later,
				// when getCurrentPlayFile falls back to current.wav.
				if(getTempRecordingSize()<=2){
					deleteTempFile();
					showToast("Record at least 2 seconds of audio..", Toast.LENGTH_SHORT);
					requestUpdateRecordingDuration(3000);
					return;
				}
				
				// Only long enough recordings reach cleaning; doNormalization just sets up and
				// starts the cleaner, so this worker thread ends right after.
				doNormalization();
			}
		};
		
		worker.start();
	}

	/**
	 * Called on the recorder's thread; logging, the toast and stopAll are posted to the UI thread.
	 * stopAll only marks the recorder stopped, and clearing the field is left to the finished
	 * listener.
	 */
	public void onRecordingError(final String reason) {
		uiHandler.post(new Runnable() {
			public void run() {
				DebugLog.logError("ERROR:"+reason);
				showToast("ERROR:"+reason, Toast.LENGTH_LONG);
				stopAll();
			}
		});

	}

	/**
	 * Both MediaRecorder callbacks turn the code into text through getMediaErrorMessage and stop
	 * everything, so an info event such as reaching a maximum duration is handled like an error.
	 */
	public void onRecordingError(MediaRecorder mr, int what, int extra) {
		showToast("ERROR:"+getMediaErrorMessage(what), Toast.LENGTH_LONG);
		stopAll();
	}

	public void onRecordingInfo(MediaRecorder mr, int what, int extra) {
		showToast("INFO:"+getMediaErrorMessage(what), Toast.LENGTH_LONG);
		stopAll();
	}
	
	/**
	 * Registers the emulator as a test device on the shared builder; every later build() in
	 * refreshAd carries this setting.
	 */
	private void configureAdTestDevices(){

		adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		DebugLog.logInfo("is device an emulator = %s",adRequestBuilder.build().isTestDevice(MainActivity.this));

		if("release".equals("release")==false){
			String testDeviceIdsAsString = "TEST_DEVICE_ID_1,TEST_DEVICE_ID_2,TEST_DEVICE_ID_3,TEST_DEVICE_ID_4";
			List<String> testDeviceIds = Arrays.asList(testDeviceIdsAsString.split(","));
			for(int i=0;i<testDeviceIds.size();i++){
				adRequestBuilder.addTestDevice(testDeviceIds.get(i).trim());
			}
		}
	}
	
	/**
	 * Removes and destroys any existing banner before creating a new one, so the container never
	 * holds two AdViews; teardown errors are only logged and the field is cleared either way. The
	 * new view stays empty until refreshAd calls loadAd.
	 */
	private void recreateAdView(){
		DebugLog.logInfo("creating/recreating ad view..");
		if(adView!=null){
			try{
				adContainer.removeView(adView);
				adView.destroy();
			}
			catch(Exception e){
				DebugLog.logError(e.getMessage());
			}
			adView=null;
		}
		
		
		FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
		
		adView=new AdView(MainActivity.this);
		// SMART_BANNER sizes the banner from the screen width, which is why onConfigurationChanged
		// rebuilds it after a rotation.
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		
		adContainer.addView(adView, lps);
	}
	
	
	/**
	 * Handler on the main looper; every view change requested from recorder, player or worker
	 * threads is posted through it.
	 */
	private Handler uiHandler;
	private FrameLayout adContainer;
	private AdView adView;
	@SuppressWarnings("deprecation")
	private AdRequest.Builder adRequestBuilder;

	private View topLayout;
	private TextView privacyLinkView;
	/**
	 * displayNames and effectKeys are parallel lists in spinner order: position i shows
	 * displayNames[i] and plays effectKeys[i].
	 */
	List<String> displayNames=new ArrayList<String>();
	List<String> effectKeys=new ArrayList<String>();
	/**
	 * Set in onResume from getExternalFilesDir; the working files and all history files sit
	 * directly in this directory, and every File path in this class is built from it.
	 */
	private File storageDir;
	/**
	 * Nine history slots; the array length also caps how many archived files refreshHistoryFiles
	 * keeps, and button i plays historyFiles[i], newest first.
	 */
	final int[] historyButtonIds={
		R.id.one,
		R.id.two,
		R.id.three,
		R.id.four,
		R.id.five,
		R.id.six,
		R.id.seven,
		R.id.eight,
		R.id.nine,
	};
	
	ArrayList<Button> historyButtons=new ArrayList<Button>();
	/**
	 * Time of the last ad load in milliseconds, compared against a 30000 ms interval in refreshAd;
	 * onPause also stamps it.
	 */
	private long lastAdRequestTime;
	/**
	 * Delay handed to the output player in startPlayback before it starts playing.
	 */
	public final int DELAY_PLAYBACK_MS = 500;
	

	/**
	 * Plays the file forwards with no filters; playFile also uses it when a target file is given
	 * or the effect key has no entry in effectsByName.
	 */
	class NormalEffect implements VoiceEffect{

		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			startPlayback(filterPlayer,"normal",completionListener);
		}
	}
	
	/**
	 * In the pitch effects the PicolaInputStream factor equals the ratio of the two setSampleRates
	 * arguments: 1.7 with 17/10 here, 1.33 with 4/3 for helium, 0.83 with 83/100, 0.6 with 6/10
	 * and 1.5 with 15/10; each such effect sets the pair together.
	 */
	class ChipmunkEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			InputStream inputStream = new PicolaInputStream(new DirectionalInputStream(file, false),1.7f);
			FilterPlayer filterPlayer = new FilterPlayer(inputStream);
			filterPlayer.setSampleRates(17, 10);
			startPlayback(filterPlayer,"chipmunk",completionListener);
		}
	}
	
	class HeliumEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			InputStream inputStream = new PicolaInputStream(new DirectionalInputStream(file, false),1.33f);
			FilterPlayer filterPlayer = new FilterPlayer(inputStream);
			filterPlayer.setSampleRates(4, 3);
			startPlayback(filterPlayer,"helium",completionListener);
		}
	}
	
	/**
	 * Metal and echo differ only in the first DelayEffect argument, 0.005 against 0.5, with 0.5 as
	 * the second argument in both; the delay is added with addPostFilter, unlike the addPreFilter
	 * effects used by freaky and alien 2.
	 */
	class MetalEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			filterPlayer.addPostFilter(new DelayEffect(0.005f, 0.5f));
			startPlayback(filterPlayer,"metal",completionListener);
		}
	}
	
	class MetalChipmunkEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			InputStream inputStream = new PicolaInputStream(new DirectionalInputStream(file, false),1.7f);
			FilterPlayer filterPlayer = new FilterPlayer(inputStream);
			filterPlayer.setSampleRates(17, 10);
			filterPlayer.addPostFilter(new DelayEffect(0.003f, 0.5f));
			startPlayback(filterPlayer,"metal chipmunk",completionListener);
		}
	}
	
	/**
	 * Only the sample-rate pair changes here, 16 to 8, with no PicolaInputStream in front; bee
	 * uses 16 to 6 and slow motion 8 to 12 in the same way.
	 */
	class HyperEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			filterPlayer.setSampleRates(16, 8);
			startPlayback(filterPlayer,"hyper",completionListener);
		}
	}
	
	/**
	 * AverageMixEffect opens the same file a second time and can throw IOException; that case is
	 * only logged, so nothing plays and the completion runnable is never posted.
	 */
	class FreakyEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			try {
				filterPlayer.addPreFilter(new AverageMixEffect(file,0.9f,9,10,1.1f,11,10));
				startPlayback(filterPlayer,"freaky",completionListener);
			} catch (IOException e) {
				DebugLog.logError("io exception %s",e.getMessage());
			}
		}
	}
	class Freaky2Effect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			try {
				filterPlayer.addPreFilter(new AverageMixEffect(file,0.7f,70,100,1.3f,130,100));
				startPlayback(filterPlayer,"freaky 2",completionListener);
			} catch (IOException e) {
				DebugLog.logError("io exception %s",e.getMessage());
			}
		}
	}
	/**
	 * Fast and slow variants use a PicolaInputStream factor alone, 0.5 or 1.5, without
	 * setSampleRates; the backwards versions pass true to DirectionalInputStream.
	 */
	class FastNormalEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			
			InputStream inputStream = new PicolaInputStream(new DirectionalInputStream(file, false),0.5f);
			FilterPlayer filterPlayer = new FilterPlayer(inputStream);
			
			startPlayback(filterPlayer,"fast normal",completionListener);
		}
	}
	class FastBackwardsEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			
			InputStream inputStream = new PicolaInputStream(new DirectionalInputStream(file, true),0.5f);
			FilterPlayer filterPlayer = new FilterPlayer(inputStream);
			
			startPlayback(filterPlayer,"fast backwards",completionListener);
		}
	}
	class EchoEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			filterPlayer.addPostFilter(new DelayEffect(0.5f, 0.5f));
			startPlayback(filterPlayer,"echo",completionListener);
		}
	}
	class DeepMetalEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			InputStream inputStream = new PicolaInputStream(new DirectionalInputStream(file, false),0.83f);
			FilterPlayer filterPlayer = new FilterPlayer(inputStream);
			filterPlayer.setSampleRates(83, 100);
			filterPlayer.addPostFilter(new DelayEffect(0.005f, 0.5f));
			startPlayback(filterPlayer,"deep metal",completionListener);
		}
	}
	/**
	 * Combines the 1.5 factor and 15/10 rates with a ModulationEffect and a 2.5 GainEffect, added
	 * as post filters in that order.
	 */
	class CyborgEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			InputStream inputStream = new PicolaInputStream(new DirectionalInputStream(file, false),1.5f);
			ModulationEffect modulationEffect = new ModulationEffect(0.03f, 0.01f,0.01f);
			FilterPlayer filterPlayer = new FilterPlayer(inputStream);
			filterPlayer.setSampleRates(15, 10);
			filterPlayer.addPostFilter(modulationEffect);
			filterPlayer.addPostFilter(new GainEffect(2.5f));
			startPlayback(filterPlayer,"cyborg",completionListener);
		}
	}
	class Cyborg2Effect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			ModulationEffect modulationEffect = new ModulationEffect(0.033f,0.1f,0.3f);
			filterPlayer.addPostFilter(modulationEffect);
			filterPlayer.addPostFilter(new GainEffect(2.5f));
			startPlayback(filterPlayer,"cyborg 2",completionListener);
		}
	}
	class BeeEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			filterPlayer.setSampleRates(16, 6);
			startPlayback(filterPlayer,"bee",completionListener);
		}
	}
	
	class DeepEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			InputStream inputStream = new PicolaInputStream(new DirectionalInputStream(file, false),0.6f);
			FilterPlayer filterPlayer = new FilterPlayer(inputStream);
			filterPlayer.setSampleRates(6, 10);
			startPlayback(filterPlayer,"deep",completionListener);
		}
	}
	
	/**
	 * The true flag of DirectionalInputStream is the only difference from NormalEffect.
	 */
	class BackwardsEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, true));
			startPlayback(filterPlayer,"backwards",completionListener);
		}
	}
	
	class Alien2Effect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			filterPlayer.addPreFilter(new TremoloEffect(1000f, 0.8f));
			startPlayback(filterPlayer,"alien 2",completionListener);
		}
	}
	
	class AlienEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			InputStream inputStream = new PicolaInputStream(new DirectionalInputStream(file, false),0.83f);
			FilterPlayer filterPlayer = new FilterPlayer(inputStream);
			filterPlayer.addPostFilter(new FlangerEffect(0.5f, 4.0f, 0f));
			filterPlayer.setSampleRates(83, 100);
			startPlayback(filterPlayer,"alien",completionListener);
		}
	}
	
	class SlowNormalEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			
			InputStream inputStream = new PicolaInputStream(new DirectionalInputStream(file, false),1.5f);
			FilterPlayer filterPlayer = new FilterPlayer(inputStream);
			
			startPlayback(filterPlayer,"slow normal",completionListener);
		}
	}
	class SlowMotionEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			filterPlayer.setSampleRates(8, 12);
			startPlayback(filterPlayer,"slow motion",completionListener);
		}
	}
	class SlowBackwardsEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			
			InputStream inputStream = new PicolaInputStream(new DirectionalInputStream(file, true),1.5f);
			FilterPlayer filterPlayer = new FilterPlayer(inputStream);
			
			startPlayback(filterPlayer,"slow backwards",completionListener);
		}
	}
	
	/**
	 * SideEffect reads the file itself and may throw IOException, handled like the freaky effects:
	 * logged, no playback, onDone never posted.
	 */
	class SawManEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			try {
				filterPlayer.addPreFilter(new SideEffect(file));
				startPlayback(filterPlayer,"saw man",completionListener);
			} catch (IOException e) {
				DebugLog.logError("io exception %s",e.getMessage());
			}
		}
	}
	
	/**
	 * The robot-style effects read a carrier from a raw WAV resource into a WavSpectrumReader
	 * passed to setFilter and add a BandNormalizer; they differ in the carrier resource, and robot
	 * and possessed add a DelayEffect. A failed read is logged and leaves the reader null.
	 */
	class RobotEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			WavSpectrumReader carrierSpectrumReader;
			try {
				carrierSpectrumReader = new WavSpectrumReader(getResources().openRawResource(R.raw.carrier));
			} catch (IOException e) {
				DebugLog.logError(e.getMessage());
				carrierSpectrumReader=null;
			}
		
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			filterPlayer.setFilter(carrierSpectrumReader);
			filterPlayer.addFilter(new BandNormalizer());
			filterPlayer.addPostFilter(new DelayEffect(0.03f, 0f));
			startPlayback(filterPlayer,"robot",completionListener);
		}
	}
	
	class Robot2Effect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			WavSpectrumReader carrierSpectrumReader;
			try {
				carrierSpectrumReader = new WavSpectrumReader(getResources().openRawResource(R.raw.pulse_carrier));
			} catch (IOException e) {
				DebugLog.logError(e.getMessage());
				carrierSpectrumReader=null;
			}
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			filterPlayer.setFilter(carrierSpectrumReader);
			filterPlayer.addFilter(new BandNormalizer());
			startPlayback(filterPlayer,"robot 2",completionListener);
		}
	}
	class Robot3Effect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			WavSpectrumReader carrierSpectrumReader;
			try {
				carrierSpectrumReader = new WavSpectrumReader(getResources().openRawResource(R.raw.pulse_carrier2));
			} catch (IOException e) {
				DebugLog.logError(e.getMessage());
				carrierSpectrumReader=null;
			}
		
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			filterPlayer.setFilter(carrierSpectrumReader);
			filterPlayer.addFilter(new BandNormalizer());
			startPlayback(filterPlayer,"robot 3",completionListener);
		}
	}
	class Robot4Effect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			WavSpectrumReader carrierSpectrumReader;
			try {
				carrierSpectrumReader = new WavSpectrumReader(getResources().openRawResource(R.raw.pulse_carrier5));
			} catch (IOException e) {
				DebugLog.logError(e.getMessage());
				carrierSpectrumReader=null;
			}
		
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			filterPlayer.setFilter(carrierSpectrumReader);
			filterPlayer.addFilter(new BandNormalizer());
			startPlayback(filterPlayer,"robot 4",completionListener);
		}
	}
	class Robot5Effect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			WavSpectrumReader carrierSpectrumReader;
			try {
				carrierSpectrumReader = new WavSpectrumReader(getResources().openRawResource(R.raw.carrier2));
			} catch (IOException e) {
				DebugLog.logError(e.getMessage());
				carrierSpectrumReader=null;
			}
		
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			filterPlayer.setFilter(carrierSpectrumReader);
			filterPlayer.addFilter(new BandNormalizer());
			startPlayback(filterPlayer,"robot 5",completionListener);
		}
	}
	class PossessedEffect implements VoiceEffect{
		@Override
		public void play(File file,Runnable completionListener) throws FileNotFoundException{
			WavSpectrumReader carrierSpectrumReader;
			try {
				carrierSpectrumReader = new WavSpectrumReader(getResources().openRawResource(R.raw.white_noise));
			} catch (IOException e) {
				DebugLog.logError(e.getMessage());
				carrierSpectrumReader=null;
			}
			
			FilterPlayer filterPlayer = new FilterPlayer(new DirectionalInputStream(file, false));
			filterPlayer.setFilter(carrierSpectrumReader);
			filterPlayer.addFilter(new BandNormalizer());
			filterPlayer.addPostFilter(new DelayEffect(0.15f, 0.3f));
			startPlayback(filterPlayer,"possessed",completionListener);
		}
	}
	/**
	 * -1 selects the newest recording not yet archived, temp.wav or current.wav; 0 to 8 select
	 * entries of historyFiles.
	 */
	private int currentHistoryIndex=-1;
	private ArrayList<File> historyFiles=new ArrayList<File>();
	private TextView recordedDurationView;
	private TextView historyIndexView;
	private TextView blinkTextView;
	private ImageButton recordButton;
	private ImageButton playButton;
	private ImageButton stopButton;
	private ImageButton starButton;
	private Spinner effectSpinner;
	private int lastOrientation=-1;
	private View emptyVisualizerView;
	private VisualizerView visualizerView;
	private Visualizer audioVisualizer;
	private RecordingVisualizerView recordingVisualizerView;
	/**
	 * Stacks of running players, newest at the head. untrackPlayer and untrackCleaner return true
	 * only for the call that actually removes an entry, and callers pop a status label only then,
	 * so each label is popped once.
	 */
	private ArrayDeque<FilterPlayer> activePlayers=new ArrayDeque<FilterPlayer>();
	private ArrayDeque<FilterPlayer> cleaningPlayers=new ArrayDeque<FilterPlayer>();
	private RawRecorder rawRecorder;

	
	/**
	 * Whole seconds of cleaned.wav, or 0 when the file does not exist.
	 */
	public int getCleanedRecordingSize(){
		return getWavFileSize(new File(storageDir,cleanedFileName));
	}
	
	public int getTempRecordingSize(){
		return getWavFileSize(new File(storageDir,tempFileName));
	}
	
	
	/**
	 * At index -1, temp.wav wins while it exists, that is during recording or before cleaning
	 * finishes, and current.wav is used otherwise; an index at or past the list size yields null,
	 * which getWavFileSize turns into 0.
	 */
	public File getCurrentPlayFile(){
		File playFile=null;
		// refreshHistoryFiles refills the list on the cleaning thread under the same lock.
		synchronized(historyFiles){
			if(currentHistoryIndex<0){
				playFile=new File(storageDir,tempFileName);
				if(playFile.exists()==false){
					playFile=new File(storageDir,currentFileName);
				}
			}
			else if(currentHistoryIndex<historyFiles.size()){
				playFile=historyFiles.get(currentHistoryIndex);
			}
		}
		return playFile;
	}
	
	public boolean currentRecordingExists(){
		return new File(storageDir,currentFileName).exists();
	}
	
	/**
	 * The duration refresh is posted with no delay and also restyles the history buttons for the
	 * new index.
	 */
	public void setCurrentHistoryFile(int index){
		currentHistoryIndex=index;
		requestUpdateRecordingDuration(0);
	}
		
	/**
	 * Whole seconds of whatever getCurrentPlayFile selects, so the value follows the history
	 * index.
	 */
	public int getCurrentRecordingSize(){
		File currentFile=getCurrentPlayFile();
		return getWavFileSize(currentFile);
	}
	
	
	/**
	 * Spinner position last acted on; onItemSelected ignores callbacks for this position, and -1
	 * means none yet.
	 */
	private int selectedEffectIndex=-1;

	
	/**
	 * The three working file names; they must match the names set in onCreate so
	 * refreshHistoryFiles never lists, counts or deletes them.
	 */
	private void initProtectedFiles(){
		protectedFileNames=new HashSet<String>(){{
			add("temp.wav");
			add("current.wav");
			add("cleaned.wav");
		}};
	}
	static HashSet<String> protectedFileNames;
	/**
	 * Parallel to recorderErrorMessages: entry i of one belongs to entry i of the other, so both
	 * arrays must keep the same order and length.
	 */
	private static final int[] recorderErrorCodes=new int[]{
		MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN,
		MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED,
		MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED,
		MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN,
	};
	
	private static final String[] recorderErrorMessages={
		"Unknown Media Recorder error occurred..",
		"Maximum recording duration has been reached..",
		"Maximum recording file size has been reached..",
		"Unknown Media recorder error(2) has occurred..",
	};
	
	/**
	 * Finds what in recorderErrorCodes and returns the message at the same index. Other codes
	 * give a generic message with the code.
	 */
	private String getMediaErrorMessage(int what){
		for(int i=0;i<recorderErrorCodes.length;i++){
			if(recorderErrorCodes[i]==what){
				return recorderErrorMessages[i];
			}
		}
		return "Media Recorder Error (unknown error code="+what+")";
	}
	
	/**
	 * Holds the Play Services error dialog so onPause can dismiss it.
	 */
	private Dialog dialog;
	
	/**
	 * Returns true only when Play Services reports SUCCESS, and onResume stores that in
	 * adsEnabled. A resolvable error shows the library's dialog with request code 9000, handled in
	 * onActivityResult, and cancelling it finishes the activity; any other error toasts and
	 * finishes.
	 */
	private boolean checkPlayServices() {
		
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
	    int status = apiAvailability.isGooglePlayServicesAvailable(this);
	    
	    
	    if (status != ConnectionResult.SUCCESS) {
	        if(apiAvailability.isUserResolvableError(status)) {
	            
	        	DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

					public void onCancel(DialogInterface dialog) {
						MainActivity.this.finish();
					}
	        	};

	        	dialog=apiAvailability.getErrorDialog(this, status,
	                        9000,onCancelListener);
	        	
	            dialog.show();
	            
	        } else {
	            showToast("Checking for Google Play Services: This device is not supported.", Toast.LENGTH_LONG);
	            finish();
	        }
	        DebugLog.logInfo("Google Play Services APK check: false");
	        return false;
	    }
	    DebugLog.logInfo("Google Play Services APK check: true");
	    return true;
	}

	/**
	 * Styles the whole message and title through spans; the dialog is not cancelable, so the OK
	 * listener is its only way out. An icon id of 0 or less selects the info icon.
	 */
	private AlertDialog createMessageDialog(String message,DialogInterface.OnClickListener onClickListener,String title,int iconResourceId){
		
		SpannableString messageString = new SpannableString(message);
		messageString.setSpan(new TextAppearanceSpan(this.getApplicationContext(), R.style.MyDialogMessageStyle), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		SpannableString titleString = new SpannableString(title);
		titleString.setSpan(new TextAppearanceSpan(this.getApplicationContext(), R.style.MyDialogTitleStyle), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messageString).setCancelable(false).setPositiveButton("OK", onClickListener).setTitle(titleString);
		
		if(iconResourceId>0){
			builder.setIcon(iconResourceId);
		}
		else{
			builder.setIcon(R.drawable.ic_dialog_info);
		}
		
		AlertDialog alertDialog = builder.create();
		
		return alertDialog;
	}
	
	/**
	 * Builds and shows the dialog on the UI thread, so worker threads can call it; onDone runs in
	 * the OK click handler after dismiss. The alert icon set after create replaces the info icon
	 * chosen for id 0.
	 */
	public void showSimpleAlertDialog(final String message,final Runnable onDone){
		uiHandler.post(new Runnable() {
			
			public void run() {
				AlertDialog alertDialog = createMessageDialog(message,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						if(onDone!=null){
							onDone.run();
						}
						
					}
				},"Alert",0);
				
				alertDialog.setIcon(R.drawable.ic_dialog_alert);
				alertDialog.show();
			}
		});
		
	}
	
	/**
	 * Set in onResume from checkPlayServices; refreshAd does nothing while it is false, and
	 * onPause stamps the ad time only when it is true.
	 */
	private boolean adsEnabled;
	private Random random;
	/**
	 * Effect positions still to visit for the star button, taken from the end and rebuilt once
	 * empty.
	 */
	private ArrayList<Integer> shuffleOrder;

	/**
	 * Checks the external storage state rather than free space: true only when mounted read-write.
	 * Read-only and any other state show an alert whose OK finishes the activity, and the method
	 * returns false.
	 */
	public boolean checkSDCardSpace(){
		String externalStorageState = Environment.getExternalStorageState(); 
		
		if(externalStorageState.equals(Environment.MEDIA_MOUNTED)){
			return true;
		}
		
		String message;
		if(externalStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
			message=getResourceString(R.string.sdcard_needs_to_be_writable);
		}
		else{
			message=getResourceString(R.string.sdcard_needs_to_be_mounted);
		}
		
		showSimpleAlertDialog(message,new Runnable() {
			public void run() {
				MainActivity.this.finish();
			}
		});
		
		return false;
	}
	
	/**
	 * A missing temp.wav is not an error here.
	 */
	public void deleteTempFile(){
		File tempFile = new File(storageDir,tempFileName);
		if(tempFile.exists()){
			tempFile.delete();
		}
	}

	public void deleteCleanedFile(){
		File cleanedFile = new File(storageDir,cleanedFileName);
		if(cleanedFile.exists()){
			cleanedFile.delete();
		}
	}
	
	/**
	 * Runs updateRecordingDuration on the UI thread after delayMillis; the file size is read when
	 * it runs, not when posted.
	 */
	public void requestUpdateRecordingDuration(long delayMillis){
		
		Runnable durationUpdater=new Runnable() {
			
			public void run() {
				updateRecordingDuration();
			}
		};
		
		uiHandler.postDelayed(durationUpdater, delayMillis);
	}
	
	/**
	 * Measures the selected file rather than the live recording and shows the history index as a
	 * negative number: index 2 gives "-3", index -1 gives an empty text.
	 */
	public void updateRecordingDuration(){
		
		//make sure we're in the ui thread to update the UI
		//controls..
		
		int currentRecordingSize = getCurrentRecordingSize();
		// getCurrentRecordingSize is already whole seconds, so 125 gives 2 minutes and 5 seconds,
		// shown as "02:05"; minutes are not capped, so 3600 shows "60:00".
		int numMinutes=currentRecordingSize/60;
		int numSeconds=currentRecordingSize%60;
		
		String indexText;
		if(currentHistoryIndex>=0){
			indexText=String.format(Locale.US, "%s", -(currentHistoryIndex+1));
		}
		else{
			indexText="";
		}
		String durationText=String.format(Locale.US, "%02d:%02d",numMinutes,numSeconds);
		updateHistoryButtonStyles();
		uiHandler.post(new Runnable() {
			
			public void run() {
				historyIndexView.setText(indexText);
				recordedDurationView.setText(durationText);
			}
		});
			
	}
	
	public void currentProgressState(String sourceFilename,String destFilename,int progress) {
		//do nothing
	}
	
	
	/**
	 * Called by the recorder with the elapsed recording time; this drives the live duration while
	 * recording.
	 */
	@Override
	public void currentRecordingProgressState(float durationSeconds) {
		updateRecordingDuration(durationSeconds);
	}
	
	
	/**
	 * Drains every queued amplitude: pollAmplitude returns a negative value when none is left,
	 * which ends the loop, and the view is invalidated once per batch instead of per sample. It
	 * locks the activity, like startRecording and stopAll.
	 */
	@Override
	public synchronized void updateAmplitude(){
		if(rawRecorder!=null){
			float amplitude=0f;
			boolean gotNewSamples=false;
			while(amplitude>=0){
				amplitude = rawRecorder.pollAmplitude();
				if(amplitude>=0){
					recordingVisualizerView.addSample(amplitude);
					gotNewSamples=true;
				}
			}
			if(gotNewSamples){
				recordingVisualizerView.invalidate();
			}
		}
	}
	
	/**
	 * Truncates to whole seconds, so 61.9 shows "01:01", and blanks the history index because a
	 * recording in progress is not a history entry.
	 */
	public void updateRecordingDuration(float durationSeconds){
		
		int duration=(int)durationSeconds;
		int numMinutes=duration/60;
		int numSeconds=duration%60;
		
		String durationText=String.format(Locale.US, "%02d:%02d",numMinutes,numSeconds);
		
		uiHandler.post(new Runnable() {
			
			public void run() {
				historyIndexView.setText("");
				recordedDurationView.setText(durationText);
			}
		});
			
	}
	
	
	
	
	private boolean paused=true;
	
	/**
	 * The three visual methods post their change so any thread can call them; each leaves exactly
	 * one of the recording, playback and empty views visible, and the playback one also resets the
	 * waveform.
	 */
	void showRecordingVisuals(){
		
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				
				emptyVisualizerView.setVisibility(View.INVISIBLE);
				visualizerView.setVisibility(View.INVISIBLE);
				recordingVisualizerView.setVisibility(View.VISIBLE);
			}
		});
	}
	void showPlaybackVisuals(){
		
		uiHandler.post(new Runnable() {
			
			public void run() {
				emptyVisualizerView.setVisibility(View.INVISIBLE);
				recordingVisualizerView.setVisibility(View.INVISIBLE);
				visualizerView.setVisibility(View.VISIBLE);
				visualizerView.reset();
             }
		});
		
	}
	
	
	void showIdleVisuals(){
		
		uiHandler.post(new Runnable() {
			public void run() {
				visualizerView.setVisibility(View.INVISIBLE);
				recordingVisualizerView.setVisibility(View.INVISIBLE);
	            emptyVisualizerView.setVisibility(View.VISIBLE);
            }
		});

	}

	/**
	 * Stops players and signals the recorder before finishing, then ends the whole process with
	 * System.exit, so background threads such as a running cleaner stop with it.
	 */
	@Override
	public void finish() {
		DebugLog.logInfo("in finish()");
		stopAll();
		super.finish();
		System.exit(0);
	}

	
	/**
	 * Cleaners use the same stack order as players: the head of cleaningPlayers is the newest.
	 */
	private void trackCleaner(FilterPlayer cleaner){
		synchronized(cleaningPlayers){
			cleaningPlayers.push(cleaner);
		}
	}
	
	/**
	 * Requests the stop before removing, so the cleaner's completion listener sees isStopRequested
	 * and takes the abort path. Returns true only when the cleaner was still tracked; null gives
	 * false, so callers can pass peekCleaningPlayer() straight in.
	 */
	private boolean untrackCleaner(FilterPlayer cleaner){
		
		if(cleaner==null){
			return false;
		}
		else{
			synchronized(cleaningPlayers){
				cleaner.requestStop();
				return cleaningPlayers.removeFirstOccurrence(cleaner);
			}
		}
	}

	private void trackPlayer(FilterPlayer player){
		synchronized(activePlayers){
			activePlayers.push(player);
		}
	}

	
	/**
	 * Marks the player stopped and removes it; true only for the call that removed it, so once
	 * stopAll has untracked a player its completion listener pops no "PLAY" label.
	 */
	private boolean untrackPlayer(FilterPlayer player){
		if(player==null){
			return false;
		}else{
			synchronized(activePlayers){
				player.setStopped(true);
				return activePlayers.removeFirstOccurrence(player);
			}
		}
	}

	/**
	 * Returns the newest player or null when none; the lock is released on return, so the head may
	 * change before the caller uses it.
	 */
	private FilterPlayer peekActivePlayer(){
		synchronized(activePlayers){
			if(activePlayers.size()==0){
				return null;
			}
			else{
				return activePlayers.getFirst();
			}
		}
	}
	
	private FilterPlayer peekCleaningPlayer(){
		synchronized(cleaningPlayers){
			if(cleaningPlayers.size()==0){
				return null;
			}
			else{
				return cleaningPlayers.getFirst();
			}
		}
	}
	
	/**
	 * Streams the cleaner's output into cleaned.wav and, on completion, promotes it to
	 * current.wav. If cleaned.wav cannot be opened, the raw temp.wav is renamed to current.wav,
	 * replacing the old one without archiving it.
	 */
	private synchronized void cleanNoise(final FilterPlayer cleaner,final Runnable onDone){

		DebugLog.logInfo("(cleaning noise..)");

		final long then=System.currentTimeMillis();

		FileOutputStream normalOutputStream=null;
		
		try{
			// cleaned.wav is truncated on each run, so only one clean can own it at a time.
			normalOutputStream=new FileOutputStream(new File(storageDir,cleanedFileName));
		}
		catch(FileNotFoundException e){
			DebugLog.logError("skipping normalization due to being unable to create output file: "+cleanedFileName);
			doRenameFile(tempFileName, currentFileName);
			return;
		}
		
		cleaner.setOutputStream(normalOutputStream);
		cleaner.setCompletionListener(new AudioPlayer.CompletionListener() {

			@Override
			public void onCompleted() {
				
				// Read before the player is shut down; it chooses between promoting the result and
				// discarding it.
				boolean stopRequested = cleaner.isStopRequested();
				cleaner.stopAudio();
				cleaner.finishPlayback();
				
				if(stopRequested==false){
				
					if(onDone!=null){
						uiHandler.post(onDone);
					}
					
					// The steps run in order: the old current.wav is archived, cleaned.wav takes
					// its name, its header data length is patched, and only then is temp.wav
					// removed, so getCurrentPlayFile moves from temp.wav straight to the cleaned
					// file.
					archiveCurrentRecording();
					doRenameFile(cleanedFileName,currentFileName);
					fixWavHeader(currentFileName);
					deleteTempFile();
					
					float durationSeconds = (System.currentTimeMillis() - then)/1000f;
					int size = getCurrentRecordingSize();
					// size is the new current.wav in whole seconds and durationSeconds the wall
					// time since cleanNoise began, e.g. "duration: 12 seconds, took 1.250 s to
					// clean..".
					String message=String.format(Locale.US, "CLEANING NOISE: duration: %s seconds, took %.3f s to clean..",size,durationSeconds);
					DebugLog.logInfo(message);
					showToast(message, Toast.LENGTH_SHORT);
					
					// Untracks the head of cleaningPlayers and pops the label only when that
					// removal succeeds.
					FilterPlayer currentPlayer = peekCleaningPlayer();
					if(untrackCleaner(currentPlayer)){
						popBlinkText("CLEANING NOISE");
					}
				}
				else{
					// When the stop came from untrackCleaner, the cleaner is already removed, so
					// this removal returns false and no second pop happens; the partial
					// cleaned.wav is deleted and temp.wav stays.
					FilterPlayer currentPlayer = peekCleaningPlayer();
					
					if(untrackCleaner(currentPlayer)){
						popBlinkText("CLEANING NOISE");
					}
					
					File cleanedFileRemnant = new File(storageDir,cleanedFileName);
					if(cleanedFileRemnant.exists()){
						cleanedFileRemnant.delete();
					}
					
					DebugLog.logInfo("(noise filter was aborted..)");
				}
			}

		});
		
		DebugLog.logInfo("starting new noise filter player ..");
		cleaner.start();

		// The label is pushed on the UI thread and popped by the completion listener once the
		// cleaner is untracked.
		uiHandler.post(new Runnable() {
			
			public void run() {
				pushBlinkText("CLEANING NOISE");
			}
		});
		
		trackCleaner(cleaner);
	}

	
	/**
	 * Reads temp.wav forwards through a SpectralProcessor; onDone is null, so nothing extra is
	 * posted when cleaning ends, and a missing temp.wav only shows a toast.
	 */
	private void doNormalization(){
		
		DebugLog.logInfo("in doNormalization()..");
		
		try {
			FilterPlayer noiseFilterPlayer = new FilterPlayer(new DirectionalInputStream(new File(storageDir,tempFileName), false));
			noiseFilterPlayer.addFilter(new SpectralProcessor());
			cleanNoise(noiseFilterPlayer,null);
		} catch (FileNotFoundException e) {
			DebugLog.logError(e.getMessage());
			showToast("Unable to open file: "+tempFileName,Toast.LENGTH_SHORT);
		}
	}
	
	
	
	/**
	 * Stops other output first so one playback runs at a time. sourcePlayer's output goes into a
	 * 64000-byte pipe through setOutputStream, and filterOutputPlayer reads that pipe and plays it
	 * after DELAY_PLAYBACK_MS; only the output player is tracked for stopAll.
	 */
	private synchronized void startPlayback(FilterPlayer sourcePlayer,String effectName,final Runnable onDone){

		stopAll();

		PipedOutputStream pipedOutputStream;
		PipedInputStream pipedInputStream=new PipedInputStream(64000);
		try {
			pipedOutputStream=new PipedOutputStream(pipedInputStream);
		} catch (IOException e) {
			DebugLog.logError(e.getMessage());
			return;
		}
		sourcePlayer.setOutputStream(pipedOutputStream);
		
		FilterPlayer filterOutputPlayer = new FilterPlayer(pipedInputStream);
		
		
		
		sourcePlayer.setDumpProfile(true);
		sourcePlayer.start();
		
		filterOutputPlayer.setCompletionListener(new AudioPlayer.CompletionListener() {
			
			@Override
			public void onCompleted() {
				// On completion the output player releases its audio, onDone is posted to the UI
				// thread, and "PLAY" is popped only if this call is the one that untracks it.
				filterOutputPlayer.stopAudio();
				filterOutputPlayer.finishPlayback();
				if(onDone!=null){
					uiHandler.post(onDone);
				}
				
				if(untrackPlayer(filterOutputPlayer)){
					popBlinkText("PLAY");
				}
			}
		});
		
		uiHandler.post(new Runnable() {
			
			public void run() {
				pushBlinkText("PLAY");
				showPlaybackVisuals();
			}
		});
		
		filterOutputPlayer.setDelayMillis(DELAY_PLAYBACK_MS);
		filterOutputPlayer.start();
		trackPlayer(filterOutputPlayer);
	}

	/**
	 * Patches the header of the named file through WavUtils; a failure is only logged and leaves
	 * the header as written.
	 */
	private void fixWavHeader(String fileName){
	
		File wavFile = new File(storageDir,fileName);
		try {
			WavUtils.patchWavHeader(wavFile);
			DebugLog.logInfo("(%s: fixed wave header data length)",fileName);
		} catch (IOException e) {
			DebugLog.logError(e.getMessage());
		}
		
	}
	
	
	/**
	 * Clears only when expectedRecorder is still the current one, so a finished callback from an
	 * older recorder cannot drop a newer one; nulling the field lets the record button start
	 * again, and "REC" is popped on the UI thread.
	 */
	synchronized void clearRawRecorder(RawRecorder expectedRecorder){
		if(rawRecorder!=null && rawRecorder==expectedRecorder){
			
			rawRecorder.setStopped(true);
			
			rawRecorder=null;
			DebugLog.logInfo("(cleared raw recorder..)");

			uiHandler.post(new Runnable() {
				
				public void run() {
					popBlinkText("REC");
				}
			});
		}
	}
	
	/**
	 * Stops playback and aborts any running cleaner, whose listener then deletes its partial
	 * output. A recorder that was stopped but has not finished yet blocks a new one; otherwise
	 * "REC" is pushed, a recorder starts and index -1 makes the duration follow temp.wav.
	 */
	protected synchronized void startRecording(){
				
		DebugLog.logInfo("in startRecording()..");
		
		stopAll();

		FilterPlayer currentPlayer = peekCleaningPlayer();
		if(untrackCleaner(currentPlayer)){
			popBlinkText("CLEANING NOISE");
		}
		
		// Non-null here means a previous recorder was told to stop but its finished listener has
		// not cleared it yet.
		if(rawRecorder!=null){
			DebugLog.logInfo("(previous raw recorder is curently exiting..)");
			return;
		}

		
		uiHandler.post(new Runnable() {
			
			public void run() {
				pushBlinkText("REC");
				showRecordingVisuals();
			}
		});
		
		createRawRecorder();

		setCurrentHistoryFile(-1);
		// Empties the level view so the new recording's levels start from a blank view.
		recordingVisualizerView.clearSamples();
	}
		
	/**
	 * Stops every tracked playback, resets the status to "READY.." and signals the recorder to
	 * stop; entries in cleaningPlayers keep running. Each pass untracks the current head, so the
	 * loop ends once the deque is empty.
	 */
	protected synchronized void stopAll(){
		
		int numStopped=0;
		
		while(peekActivePlayer()!=null){
			if(untrackPlayer(peekActivePlayer())){
				numStopped++;
			}
		}
		resetBlinkTextState();
		if(rawRecorder!=null){
			rawRecorder.setStopped(true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		
		// 9000 is the request code given to getErrorDialog in checkPlayServices; a cancelled
		// resolution finishes the activity.
		switch(requestCode){
		case 9000:
			if(resultCode==RESULT_CANCELED){
				showToast("Google Play Services must be installed and up to date..", Toast.LENGTH_LONG);
				finish();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig){
		
		super.onConfigurationChanged(newConfig);
		
		// lastOrientation starts at -1, so the first real orientation always counts; configuration
		// changes that keep the orientation keep the current banner.
		if(lastOrientation!=newConfig.orientation){
			DebugLog.logInfo("onConfigurationChanged: detected orientation change..");
			lastOrientation=newConfig.orientation;
			recreateAdView();
			refreshAd(true);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// Full-screen is requested before super.onCreate and setContentView, and uiHandler is
    	// created before anything can post to it.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);                
    	
    	uiHandler=new Handler(Looper.getMainLooper());
    	
        super.onCreate(savedInstanceState);
        
        Resources resources = getResources();
        
        WavUtils.setDensity(resources.getDisplayMetrics().density);
        
        
        setContentView(R.layout.activity_main);
        
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        
        topLayout = findViewById(R.id.top_layout);
		
        // Runs on every layout pass, so history button visibility is recomputed after any size or
        // position change.
        topLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
					updateButtonVisibility();
			}
		});
        
        
        adContainer = findViewById(R.id.ad_section);
        // One builder is shared by configureAdTestDevices and every later refreshAd call.
        adRequestBuilder = new AdRequest.Builder();
        configureAdTestDevices();
        
        recreateAdView();

        effectSpinner=findViewById(R.id.voice_effects_spinner);
        
        String[] effectNames=resources.getStringArray(R.array.voice_effects_array);
        List<VoiceEffectEntry> voiceEffectEntries=new ArrayList<VoiceEffectEntry>();
        
        VoiceEffectEntry defaultEffectEntry=null;
        // Entries failing isValid are skipped; if several are marked default, the last one wins.
        for(int i=0;i<effectNames.length;i++){
        	
        	VoiceEffectEntry effectEntry=new VoiceEffectEntry(effectNames[i]);
        	if(effectEntry.isValid()==false){
        		continue;
        	}
        	voiceEffectEntries.add(effectEntry);
        	
        	if(effectEntry.isDefault()){
        		defaultEffectEntry=effectEntry;
        	}
        }
        
        // The case-insensitive sort by display name fixes the spinner order, and the parallel
        // lists below follow it.
        Collections.sort(voiceEffectEntries, new Comparator<VoiceEffectEntry>() {

			@Override
			public int compare(VoiceEffectEntry lhs, VoiceEffectEntry rhs) {

				return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
			}
		});
        
        for(int i=0;i<voiceEffectEntries.size();i++){
			effectKeys.add(voiceEffectEntries.get(i).getKey());
			displayNames.add(voiceEffectEntries.get(i).getDisplayName());
		}
        
        ArrayAdapter<String> effectSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout,displayNames);
        effectSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout);
        effectSpinner.setAdapter(effectSpinnerAdapter);

        // Recording the default position before the listener is attached makes the spinner's first
        // selection callback match and play nothing. Without a default the index stays -1, so the
        // first callback for position 0 starts playback.
        if(defaultEffectEntry!=null){
        	DebugLog.logInfo("setting default voice effect = %s",defaultEffectEntry.getDisplayName());
        	selectEffect(defaultEffectEntry.getKey(),true);
        }
        
        effectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// A new position stops current output and replays the current play file with the
				// new effect.
				if(position!=selectedEffectIndex){
					selectedEffectIndex=position;
				
					stopAll();
					playFile(null,null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        
        
		recordButton=findViewById(R.id.record);
		recordButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// rawRecorder doubles as the recording state: non-null means recording or still
				// finishing, and a press then stops it.
				if(rawRecorder==null){
					startRecording();
				}
				else{
					stopAll();
				}				

			}
		});
		
		recordedDurationView = findViewById(R.id.recordedDuration);
		historyIndexView = findViewById(R.id.historyIndex);
		blinkTextView = findViewById(R.id.blinkText);
		
		playButton=findViewById(R.id.play);
		playButton.setOnClickListener(new View.OnClickListener() {
			
		
			public void onClick(View v) {
				stopAll();
				
				// Play always returns to the newest recording, index -1, before playing it with
				// the selected effect.
				setCurrentHistoryFile(-1);
				
				playFile(null,null);
			}
		});
		
		
		starButton=findViewById(R.id.star);
		starButton.setOnClickListener(new View.OnClickListener() {
			
		
			public void onClick(View v) {
				// The new selection reaches onItemSelected, which plays the current file with that
				// effect.
				stopAll();
				pickRandomEffect();
			}
		});
		
		
		stopButton=findViewById(R.id.stop);
		stopButton.setOnClickListener(new View.OnClickListener() {
			
		
			public void onClick(View v) {
				stopAll();	
			}
		});
		
		random=new Random();
		
		privacyLinkView = findViewById(R.id.privacy_link);
		privacyLinkView.setMovementMethod(LinkMovementMethod.getInstance());
		
		emptyVisualizerView=findViewById(R.id.empty_visualizer_view);
		visualizerView = findViewById(R.id.visualizer_view);

		
		try{
			
			// Session 0 attaches the visualizer to the global output mix; any RuntimeException
			// leaves audioVisualizer null, and every later use checks for null.
			audioVisualizer = new Visualizer(0);
			
			audioVisualizer.setEnabled(false);
			
			// Largest supported capture size, waveform data only, delivered at half the maximum
			// capture rate.
			audioVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
			
			audioVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
				
				public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
						int samplingRate) {
					
					visualizerView.setWaveform(bytes);
				}
				
				public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
						int samplingRate) {
				}
			}, Visualizer.getMaxCaptureRate() / 2, true, false);
			
			DebugLog.logInfo("visualizer initialization was successful..");
		}
		catch(RuntimeException e){
			DebugLog.logError("unable to instantiate visualizer: "+e.getMessage());
			audioVisualizer=null;
		}
		
		recordingVisualizerView = findViewById(R.id.recording_visualizer_view);
		
		Display display = getWindowManager().getDefaultDisplay();
		
		Point size=new Point();
		display.getSize(size);
		DebugLog.logInfo("display dims = %s x %s",size.x,size.y);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// These names must match protectedFileNames and are read by every file helper once
		// onResume has set storageDir.
		tempFileName="temp.wav";
		currentFileName="current.wav";
		cleanedFileName="cleaned.wav";
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Non-tablets are locked to portrait, so only tablets reach the orientation handling in
		// onConfigurationChanged.
		if(isTablet(this)==false){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			DebugLog.logInfo("allowing only portrait orientation for non-tablet device..");
		}
		else{
			DebugLog.logInfo("allowing both portrait and landscape orientations for tablet device..");
		}
		
		initColorMap();
		initEffectMap();
		initProtectedFiles();
		setupHistoryButtons();
		blinkTextQueue=new ArrayDeque<String>();
		// Pops from the freshly created empty queue, which hides the label until onResume pushes
		// "READY..".
		popBlinkText("");
    }
    
	// hides history buttons that fall off screen or overlap the privacy link
	private void updateButtonVisibility() {

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;

		int[] coords = new int[2];
		privacyLinkView.getLocationOnScreen(coords);
		
		int left = coords[0], top = coords[1];
		int width = privacyLinkView.getWidth();
		int height = privacyLinkView.getHeight();
		
		int right = left + width;
		int bottom = top + height;
		
		Rect rectA = new Rect(left, top, right, bottom);
		Rect rectB = new Rect(0,0,screenWidth,screenHeight);//parentRect

		// Starts at index 3, so the first three buttons are never hidden; each later button is
		// first made visible and then hidden when it is not fully inside the screen rectangle or
		// when it overlaps the privacy link.
		for(int i=3;i<historyButtonIds.length;i++){
		
			Button b = historyButtons.get(i);
			b.getLocationOnScreen(coords);
			left = coords[0];
			top = coords[1];
			width = b.getWidth();
			height = b.getHeight();
			
			right = left + width;
			bottom = top + height;
			
			Rect rectC = new Rect(left, top, right, bottom);

			b.setVisibility(View.VISIBLE);
			if(rectB.contains(rectC) == false){
				b.setVisibility(View.INVISIBLE);
			}
			else if(Rect.intersects(rectA, rectC)){
				b.setVisibility(View.INVISIBLE);
			}
			
			
		}
	}

	@Override
    protected void onDestroy() {
		
		DebugLog.logInfo("onDestroy()");
		
		// Both releases are guarded because either object may be absent.
		if(adView!=null){
			adView.destroy();
		}
		
		if(audioVisualizer!=null){
			audioVisualizer.release();
		}

		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// startTracking lets the system deliver onKeyLongPress for the back key; returning true
		// here and in onKeyUp means a short back press does nothing.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			event.startTracking();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			showToast(String.format("%s : version %s (%s)\n%s\nALL RIGHTS RESERVED", "Ultra Voice Changer 2", "1.2", 2, "Copyright 2016 Example Developer"),Toast.LENGTH_LONG);
			return true;
		}
		
		return super.onKeyLongPress(keyCode, event);
	}
	
    @Override
    public void onPause(){
    	super.onPause();
    	DebugLog.logInfo("in onPause()");
    	paused=true;

		if(dialog!=null){
			dialog.dismiss();
	        dialog=null;	
		}

		if(adView!=null){
			adView.pause();
		}
		
    	if(audioVisualizer!=null){
    		audioVisualizer.setEnabled(false);
    	}
    	
		// Stamping the time here means a resume within 30000 ms keeps the loaded banner instead of
		// requesting a new one.
		if(adsEnabled){
			
			lastAdRequestTime=System.currentTimeMillis();
		}
		
		// Leaving the screen ends playback and signals the recorder to stop; a running noise
		// cleaner is not tracked by stopAll and continues.
		stopAll();
		
		DebugLog.logInfo(String.format(Locale.US, "active thread count=%s", Thread.activeCount()));
		DebugLog.logMemoryStats();
    }
    
    @Override
    public void onResume(){
    	
    	DebugLog.logInfo("in onResume()");
        super.onResume();
        paused=false;

        if(adView!=null){
        	adView.resume();
        }
        
    	resetBlinkTextState();

    	
        storageDir = getExternalFilesDir(null);
        
        // A temp.wav left from an interrupted session is deleted only when storage is writable.
        if(checkSDCardSpace()){
        	deleteTempFile();
        }
    	
        
        
        String myExternalDirectory=null;
        try {
        	if(storageDir!=null){
        		myExternalDirectory = storageDir.getCanonicalPath();
            }
        } catch (IOException e) {
        	DebugLog.logError(e.getMessage());
        }

        // getExternalFilesDir returns null when shared storage is unavailable; then an alert
        // finishes the activity and nothing else in onResume runs.
        if(myExternalDirectory==null){
        	showSimpleAlertDialog(getResourceString(R.string.sdcard_not_available), new Runnable() {
				
				public void run() {
					finish();
				}
			});
        }
        else{

        	DebugLog.logInfo("myExternalDirectory = %s",myExternalDirectory);
        	
        	refreshHistoryFiles();
        	
        	// When current.wav is missing or under one second, the bundled welcome recording is
        	// written as current.wav so Play has something to play.
        	if(getCurrentRecordingSize()==0){
        		DebugLog.logInfo("creating welcome message..");
        		writeWelcomeMessage();
        	}
        	
        	if(audioVisualizer!=null){
        		audioVisualizer.setEnabled(true);
        	}
        	
            adsEnabled=checkPlayServices();
            
            // refreshAd(false) respects the 30-second throttle, unlike the forced refresh after a
            // rotation.
            refreshAd(false);
            
    		DebugLog.logInfo(String.format(Locale.US, "active thread count=%s", Thread.activeCount()));
    		DebugLog.logMemoryStats();
	    }
	}
    
    /**
     * Status labels, newest first; created at the end of onCreate, so nothing may push before
     * that.
     */
    ArrayDeque<String> blinkTextQueue;

	HashMap<String,Integer> colorsByLabel;
	private String tempFileName;
	private String currentFileName;
	private String cleanedFileName;
	HashMap<String,VoiceEffect> effectsByName;


	

	/**
	 * Binds button i to history index i: a click stops output, selects that file and plays it with
	 * the spinner's effect.
	 */
	private void setupHistoryButtons(){
		
		historyButtons.clear();
		
		for(int i=0;i<historyButtonIds.length;i++){
			
			Button button = findViewById(historyButtonIds[i]);
			historyButtons.add(button);
			
			final int historyIndex=i;
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					stopAll();
					setCurrentHistoryFile(historyIndex);
					playFile(null,null);
				}
			});
		}
	}
	
	/**
	 * Skips disabled buttons, leaving their style as it was; the selected index gets the highlight
	 * size, color and bold italic, the rest the regular style, and index -1 highlights none.
	 */
	private void updateHistoryButtonStyles(){
		
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
			
				for(int i=0;i<historyButtons.size();i++){
					
					Button b = historyButtons.get(i);
					
					if(b.isEnabled()==false){
						continue;
					}
					
					boolean istarget=(i==currentHistoryIndex);
					
					if(istarget){
						b.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.hilite_button_text_size));
						b.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.hilite_button_text_color));
						b.setTypeface(null, Typeface.BOLD_ITALIC);
					}
					else{
						b.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.regular_button_text_size));
						b.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.regular_button_text_color));
						b.setTypeface(null, Typeface.ITALIC);
					}
					
				}
			}
		});
	}

	/**
	 * Copies the raw welcome resource into current.wav in 16 KB chunks; an I/O error is only
	 * logged and leaves whatever was written, and both streams are closed in finally.
	 */
	private void writeWelcomeMessage(){

		InputStream welcomeMessageInputStream=null;
		FileOutputStream fileOutputStream=null;

		try{
			
			welcomeMessageInputStream = getResources().openRawResource(R.raw.welcome);
			fileOutputStream = new FileOutputStream(new File(storageDir,currentFileName));
			
			int numBytes;
			byte[] buffer=new byte[16*1024];//16kb
			
			while((numBytes=welcomeMessageInputStream.read(buffer))>0){
				fileOutputStream.write(buffer,0,numBytes);
			}
			
		}
		catch(IOException e){
			DebugLog.logError(e.getMessage());
		}
		finally{
			if(welcomeMessageInputStream!=null){
				try{
					welcomeMessageInputStream.close();//close the inputstream
				}catch(IOException e){
					DebugLog.logError(e.getMessage());
				}
			}
    		
    		if(fileOutputStream!=null){
    			try{
    				fileOutputStream.close();//close the outputstream
    			}catch(IOException e){
    				DebugLog.logError(e.getMessage());
    			}
    		}
		}

	}

	
	/**
	 * Loads only when ads are enabled and at least 30000 ms passed since the last load; forcing
	 * sets the stamp to 0 so the check passes. After a load at time t, a resume at t+20000 skips
	 * and one at t+31000 loads.
	 */
	private void refreshAd(boolean forceRefresh){
		if(adsEnabled){
			if(forceRefresh){
				lastAdRequestTime=0;
			}
			if(System.currentTimeMillis()-lastAdRequestTime>=30000){
				DebugLog.logInfo("(ad refresh requested)");
				adView.loadAd(adRequestBuilder.build());
				lastAdRequestTime=System.currentTimeMillis();
			}
			else{
				DebugLog.logInfo("(skipped explicit ad refresh)");
			}
		}
	}

	/**
	 * With target null, uses the spinner's effect on the current play file; with a target, no key
	 * is looked up and NormalEffect plays it. onDone goes to the effect, and startPlayback posts
	 * it when playback completes.
	 */
	protected synchronized void playFile(File target,final Runnable onDone){
		
		VoiceEffect playEffect=null;
		String selectedEffectKey=null;
		File playTarget=null;
		
		if(target==null){
			selectedEffectKey = getSelectedEffectKey();
			playTarget=getCurrentPlayFile();
		}
		else{
			playTarget=target;
		}
		
		DebugLog.logInfo("in playFile(): "+playTarget.getPath());
		
		if(playTarget.exists()==false || playTarget.length() < 128){
			showToast("File does not exist or is too short to be playable: "+playTarget.getPath(), Toast.LENGTH_SHORT);
			return;
		}
		
		if(selectedEffectKey!=null){
			playEffect=effectsByName.get(selectedEffectKey);
		}
		
		// A null here comes either from a given target or from a key missing in effectsByName;
		// only the second case is logged.
		if(playEffect==null){
			if(selectedEffectKey!=null){
				DebugLog.logError("unable to find voice effect key: %s",selectedEffectKey);
			}
			
			playEffect=new NormalEffect();
		}
		
		try {
			playEffect.play(playTarget,onDone);
		} catch (FileNotFoundException e) {
			showToast("File not found: "+playTarget.getPath(), Toast.LENGTH_SHORT);
		}		
		
	}
	
	/**
	 * Each implementation builds a FilterPlayer chain for the file and hands it to startPlayback
	 * with onDone; it throws FileNotFoundException when the file cannot be opened.
	 */
	private interface VoiceEffect{
		public void play(File file,Runnable onDone) throws FileNotFoundException;
	}
	
	/**
	 * Lists the .wav files in storageDir other than the three working files, keeps the nine newest
	 * by modification time and deletes the rest, then rebuilds historyFiles newest first and
	 * enables one button per file; eleven archives leave nine and delete the two oldest.
	 */
	private void refreshHistoryFiles(){

		final String extension=".wav";
		File[] fileList=storageDir.listFiles(new FilenameFilter() {
			
			public boolean accept(File dir, String filename) {
				if(protectedFileNames.contains(filename)){
					return false;
				}
				
				if(filename.endsWith(extension)){
					return true;
				}
				
				return false;
			}
		});
		
		List<KeyValuePair<Long,File>> sortableHistoryFiles=new ArrayList<KeyValuePair<Long,File>>(fileList.length);

		for(File f : fileList){
			sortableHistoryFiles.add(new KeyValuePair<Long, File>(f.lastModified(), f));
		}
	
		Collections.sort(sortableHistoryFiles, new Comparator<KeyValuePair<Long,File>>() {

			@Override
			public int compare(KeyValuePair<Long, File> lhs,
					KeyValuePair<Long, File> rhs) {
				// Comparing rhs to lhs sorts by descending time, so index 0 is the newest archive.
				return rhs.getKey().compareTo(lhs.getKey());
			}
		});
		
		final int maxHistoryCount = this.historyButtonIds.length;
		
		// Trims from the end of the sorted list, which holds the oldest files.
		while(sortableHistoryFiles.size() > maxHistoryCount){
			File oldFile=sortableHistoryFiles.remove(sortableHistoryFiles.size() - 1).getValue();
			DebugLog.logInfo("deleting old file = %s",oldFile);
			
			oldFile.delete();
		}
		
		// The selection is reset because indices shift whenever a file is added or deleted. The
		// UI thread reads the list, so it is refilled under its lock.
		synchronized(historyFiles){
			setCurrentHistoryFile(-1);
			historyFiles.clear();
			
			DebugLog.logInfo("refreshFileList: ");
			for(KeyValuePair<Long, File> sortableHistoryFile : sortableHistoryFiles){
				
				historyFiles.add(sortableHistoryFile.getValue());
				
				DebugLog.logInfo("file = %s",sortableHistoryFile.getValue());
			}
		}
		
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				for(int i=0;i<historyButtons.size();i++){
					// Runs on the UI thread: with four files, buttons 0 to 3 are enabled and 4 to
					// 8 disabled.
					historyButtons.get(i).setEnabled(i < historyFiles.size());
				}
			}
		});
	}
	
	/**
	 * Renames current.wav to "ultra-" plus the formatted current time and refreshes the history
	 * list, which may delete the oldest archive and resets the selection to -1; does nothing when
	 * current.wav is absent.
	 */
	private void archiveCurrentRecording(){
		
		File currentFile = new File(storageDir,currentFileName);
		if(currentFile.exists()==false){
			return;
		}
				
		String baseHistoryFileName = "ultra-"+DebugLog.formatTimestamp(System.currentTimeMillis());
		String nextHistoryFileName = baseHistoryFileName+".wav";
		
		doRenameFile(currentFileName,nextHistoryFileName);
		
		DebugLog.logInfo("created new history wav file: %s", nextHistoryFileName);
		refreshHistoryFiles();
	}

	
	/**
	 * Renaming a file to its own name throws AssertionError; an existing target is deleted before
	 * the rename.
	 */
	public void doRenameFile(String oldFilename,String newFilename){

		if(oldFilename.equals(newFilename)){
			throw new AssertionError("! oldFilename.equals(newFilename)");
		}
		
		File oldFile=new File(storageDir,oldFilename);
		File newFile=new File(storageDir,newFilename);
		
		if(newFile.exists()){
			newFile.delete();
		}
		
		oldFile.renameTo(newFile);
	}
	
	/**
	 * Whole seconds: the byte length, header included, divided by the sample rate times two bytes
	 * per sample. At 16000 Hz, a 96044-byte file gives 96044 / 32000 = 3; null or missing files
	 * give 0.
	 */
	public int getWavFileSize(File wavFile){
		if(wavFile!=null && wavFile.exists()){
			return (int) (wavFile.length()/(WavUtils.getDefaultSampleRate()*2));
		}
		
		return 0;
	}
		
	

	private String getSelectedEffectKey(){
		int selectedPosition = effectSpinner.getSelectedItemPosition();
		return effectKeys.get(selectedPosition);
	}
	
	/**
	 * Visits effect positions in shuffled order without repeats until all are used, then rebuilds
	 * the order. Picks come from the end, so the last entry is swapped with the first when it
	 * equals the current selection: with current 2, [3,0,4,1,2] becomes [2,0,4,1,3] and 3 is
	 * picked.
	 */
	private void pickRandomEffect(){
		 
		int max=effectSpinner.getCount();
		
		if(shuffleOrder==null || shuffleOrder.size()==0){
			DebugLog.logInfo("recreating random spinner walk..");
			shuffleOrder=new ArrayList<Integer>();
			for(int i=0;i<max;i++){
				shuffleOrder.add(i);
			}
			
			WavUtils.shuffle(random, shuffleOrder, shuffleOrder.size()/2);
			
			DebugLog.logInfo("shuffled indices: %s",Arrays.toString(shuffleOrder.toArray()));
			
			//ensure first value is different from what we're currently using
			int currentValue = effectSpinner.getSelectedItemPosition();
			int lastIndex=shuffleOrder.size()-1;
			if(shuffleOrder.get(lastIndex)==currentValue){
				int temp=shuffleOrder.get(lastIndex);
				shuffleOrder.set(lastIndex, shuffleOrder.get(0));
				shuffleOrder.set(0,temp);
				DebugLog.logInfo(String.format(Locale.US, "random spinner walk : swapped values. new shuffled indices: %s", Arrays.toString(shuffleOrder.toArray())));
			}
		}
		
		
		int target=shuffleOrder.remove(shuffleOrder.size()-1);
		
		effectSpinner.setSelection(target);
		
	}
	
	/**
	 * Selects the first key that matches ignoring case; setDefault also records the position so
	 * onItemSelected ignores it, and an unknown name changes nothing.
	 */
	private void selectEffect(String effectName,boolean setDefault){		
		for(int i=0;i<effectKeys.size();i++){
			if(effectKeys.get(i).equalsIgnoreCase(effectName)){
				if(setDefault){
					selectedEffectIndex=i;
				}
				effectSpinner.setSelection(i);
				break;
			}
		}
	}
}

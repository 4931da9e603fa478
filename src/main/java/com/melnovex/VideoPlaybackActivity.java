/*
 * Plays a full-screen landscape video from the app's assets, named after JNILib.MOVIE_PATH, with
 * subtitles read from a matching .srt asset. onCreate builds the views and a player.
 * surfaceCreated loads subtitles and video, sizes the surface to keep the video's aspect, then
 * starts a fixed-period timer whose ticks advance an elapsed-time counter and swap subtitle text
 * on the UI thread. A touch or playback completion clears JNILib.bVideoIsRunning, shows
 * JNILib.SURFACE_VIEW again, returns RESULT_CANCELED and finishes; onStop does the same reporting
 * if the flag is still set. surfaceDestroyed releases the player and timer, and surfaceCreated
 * rebuilds them, so a new surface restarts playback.
 */
package com.melnovex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melnovex.hiddenobjectresources.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlaybackActivity extends Activity implements SurfaceHolder.Callback {

	// subtitle timer tick, in ms
	private long mSubtitleTimePeriod = 20;
	
	
	/**
	 * Shown whenever no subtitle interval covers the elapsed time.
	 */
	private String mSubtitleNoText = " ";
	/**
	 * Parallel lists: index i of each describes the same subtitle, kept aligned by AddSubtitle,
	 * with start and stop in milliseconds.
	 */
	private ArrayList<String> mAlistSubtitleText;
	private ArrayList<Long> mAlistSubtitleTriggerStart;
	private ArrayList<Long> mAlistSubtitleTriggerStop;
	
	/**
	 * Counted from timer ticks, not read from the player's position.
	 */
	private long mSubtitleTimeElapsed;
	private Timer mSubtitleTimer;
	private TextView mSubtitle;
	private MediaPlayer mMediaPlayer;
	private SurfaceView mPreview;

	static final String TAG = "VideoPlaybackActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w(TAG, "onCreate");

		// full screen
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// we only do lanscape mode for the videos!
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// let the window extend beyond the screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		// Comes after requestWindowFeature, which Android requires before content is set.
		setContentView(R.layout.video);

		mSubtitle = findViewById(R.id.subtitle);
		mSubtitle.setText(mSubtitleNoText);       	
		mSubtitleTimeElapsed = 0;
		// surfaceCreated makes a new timer only if surfaceDestroyed has nulled this one.
		mSubtitleTimer = new Timer();
		
		mAlistSubtitleText = new ArrayList<String>();
		mAlistSubtitleTriggerStart = new ArrayList<Long>();
		mAlistSubtitleTriggerStop = new ArrayList<Long>();
		
		
		mPreview = findViewById(R.id.surface);
		SurfaceHolder holder = mPreview.getHolder();
		// Playback is driven from surfaceCreated, so nothing plays until the surface exists.
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// if we want to detect a touch, add the touch callback
		// here, so we can just bail out
		mPreview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// stop the video, unless its end or a lost surface has released it already
				if (mMediaPlayer != null) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				// tell the app!
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED, returnIntent);
				// Clearing the flag before finish keeps onStop from reporting the end a second
				// time.
				JNILib.bVideoIsRunning = false;
				if (null != JNILib.SURFACE_VIEW) {
					JNILib.SURFACE_VIEW.setVisibility(SurfaceView.VISIBLE);	
				}
				VideoPlaybackActivity.this.finish();
				return false;
			}
		});

		// surfaceCreated reuses this player while it is non-null.
		mMediaPlayer = new MediaPlayer();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.w(TAG, "onStop");
		// Reached when playback ends without touch, completion or a failed setup, such as the
		// activity going to the background; it reports the end but does not finish.
		if (JNILib.bVideoIsRunning) {
			// tell the app!
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			JNILib.bVideoIsRunning = false;
			if (null != JNILib.SURFACE_VIEW) {
				JNILib.SURFACE_VIEW.setVisibility(SurfaceView.VISIBLE);	
			}
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		Log.w(TAG, "surfaceChanged");

	}

	public void surfaceCreated(SurfaceHolder holder)  {
		Log.w(TAG, "surfaceCreated");
		// The player is null here after surfaceDestroyed released it.
		if (mMediaPlayer == null) { 
			mMediaPlayer = new MediaPlayer();
		}
		// The video starts over on each new surface, and so do its subtitles.
		if (mSubtitleTimer == null) {
			mSubtitleTimer = new Timer();
		}
		mSubtitleTimeElapsed = 0;
		mSubtitle.setText(mSubtitleNoText);

		// get the filename, no extension
		String movie_path = JNILib.MOVIE_PATH;
		// For example "movies/intro.ogv" gives sep 6, dot 12, filename "intro" and filepathNoExt
		// "Data_full_Android/videos/intro".
		int dot = movie_path.lastIndexOf('.');
		int sep = movie_path.lastIndexOf('/');
		String filename = movie_path.substring(sep+1,dot);
		String filepathNoExt = "Data_full_Android/videos/"+filename;

		try {
			String languageCode = Locale.getDefault().getLanguage();
			String filepath;
			// English uses the plain name; a locale with language "fr" would load "intro.fr.srt".
			// A missing file is caught inside readSubtitleFile, leaving no subtitles while the
			// video still plays.
			if (languageCode.equalsIgnoreCase("en")) {
				filepath = filepathNoExt+".srt";
			}
			else {
				filepath = filepathNoExt+"."+languageCode+".srt";
			}
			// The lists are not cleared, so on a later surface the first entry's number 1 no
			// longer equals size+1, parsing stops there and the earlier entries stay in use.
			readSubtitleFile(filepath);
		} catch (Exception except) {
			except.printStackTrace();
		}

		// use the .mp4 for the video
		try {
			String filepath = filepathNoExt+".mp4";
			mMediaPlayer.setDisplay(holder);
			AssetFileDescriptor afd = getAssets().openFd(filepath);
			mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			afd.close();
			// The stream type and the prepared listener are set before prepare(), which uses them.
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					if (mMediaPlayer != null) {
						if (mPreview != null) {
							int videoWidth = mMediaPlayer.getVideoWidth();
							int videoHeight = mMediaPlayer.getVideoHeight();
							// Zero dimensions leave the layout as it is.
							if (videoWidth != 0 && videoHeight != 0) {
								int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
								int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
								// Ratios are height over width. Video 1280x720 gives 0.5625; on a
								// 1920x1200 screen (0.625) it fills the width: 1920x1080. On
								// 2400x1080 (0.45) it fills the height instead: width 1080/0.5625
								// = 1920.
								float aspectRatioVideo = (float)videoHeight/(float) videoWidth;
								float aspectRatioScreen = (float)screenHeight/(float)screenWidth;
								ViewGroup.LayoutParams lp = mPreview.getLayoutParams();
								if (aspectRatioVideo > aspectRatioScreen) {
									lp.width = (int) (screenHeight / aspectRatioVideo);
				                	lp.height = screenHeight;
				                }
								else {
									lp.width = screenWidth;
				                	lp.height = (int) (screenWidth * aspectRatioVideo);
								}
								mPreview.setLayoutParams(lp);
							}
						}
					}
				}
			});
			mMediaPlayer.prepare();

			// if the video finishes, we do the same
			// thing we do for an explicit touch
			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// Releasing here and nulling the field lets surfaceDestroyed and onTouch skip
					// a second release.
					mMediaPlayer.release();
					mMediaPlayer = null;
					Intent returnIntent = new Intent();
					setResult(RESULT_CANCELED, returnIntent);
					JNILib.bVideoIsRunning = false;
					if (null != JNILib.SURFACE_VIEW) {
						JNILib.SURFACE_VIEW.setVisibility(SurfaceView.VISIBLE);	
					}
					VideoPlaybackActivity.this.finish();
				}
			});

			// Runs first at once, then every mSubtitleTimePeriod ms (20) with fixed delay, started
			// just before the player so both counts begin together.
			mSubtitleTimer.schedule( new TimerTask() {
				public void run () {
					subtitleTick();
				}
			}
			, 0, mSubtitleTimePeriod);

			mMediaPlayer.start();
		} catch(Exception e) { 
			e.printStackTrace();
			// nothing can play: close, and onStop tells the app
			finish();
		}
	}

	/**
	 * Reads the asset as UTF-16 and takes entries of three non-blank lines: number, timing, text.
	 * It stops at end of file or at the first entry parsedSubtitle rejects, keeping the entries
	 * already added. Text spanning two lines is read as the next entry's number and ends parsing.
	 */
	protected void readSubtitleFile(String filepath)	{  
		try (InputStream inputStream = getAssets().open(filepath)) {
			InputStreamReader inputReader = new InputStreamReader(inputStream, "UTF-16");
			BufferedReader buffReader = new BufferedReader(inputReader);

			// read each triplet of lines, skipping blank lines
			String line_0, line_1, line_2;
			while (true)
			{
				if ( (line_0 = getNonBlankLine(buffReader)) == null )
					break;
				if ( (line_1 = getNonBlankLine(buffReader)) == null )
					break;
				if ( (line_2 = getNonBlankLine(buffReader)) == null )
					break;
				Log.w(TAG,"-------------");
				Log.w(TAG,line_0);
				Log.w(TAG,line_1);
				Log.w(TAG,line_2);
				Log.w(TAG,"-------------");
				Log.w(TAG," ");
				// A non-numeric number line makes Integer.parseInt throw NumberFormatException,
				// which is not an IOException and so reaches surfaceCreated's catch.
				if (!parsedSubtitle(line_0,line_1,line_2))
					break;
			}
		} catch (IOException except) {
		}
	}

	/**
	 * Returns false to stop reading; only a fully valid entry is appended. Example timing line:
	 * "00:00:01,500 --> 00:00:04,000", split on runs of spaces into three tokens.
	 */
	protected boolean parsedSubtitle(String line_0, String line_1, String line_2) {
		// first, parse the integer
		String [] line_0_tokens = line_0.split("[ ]+");
		if (line_0_tokens.length != 1) {
			Log.w(TAG, "parsedSubtitle, entry "+mAlistSubtitleText.size()+", line_0: should be a subtitle number!");
			return false;
		}
		int index = Integer.parseInt(line_0_tokens[0]);
		// Entries must be numbered 1, 2, 3 and so on in file order, with no gaps or repeats.
		if (index != mAlistSubtitleText.size()+1) {
			Log.w(TAG, "parsedSubtitle, entry "+mAlistSubtitleText.size()+", line_0: index out of sequence!");
			return false;
		}
		// second, parse the timing, which is "start --> stop"
		String [] line_1_tokens = line_1.split("[ ]+");
		if (line_1_tokens.length != 3 || !line_1_tokens[1].equals("-->")) {
			Log.w(TAG, "parsedSubtitle, entry "+mAlistSubtitleText.size()+", line_1: expected timestamp --> timestamp!");
			return false;
		}
		long triggerStart = getTimeFromString(line_1_tokens[0]);
		long triggerStop = getTimeFromString(line_1_tokens[2]);
		// getTimeFromString signals a malformed timestamp with -1.
		if (triggerStart < 0 || triggerStop < 0)
			return false;
		// finally, the text---the whole line
		AddSubtitle(line_2,triggerStart,triggerStop);
		return true;
	}

	protected void AddSubtitle(String text, long triggerStart, long triggerStop) {
		mAlistSubtitleText.add(text);
		mAlistSubtitleTriggerStart.add(triggerStart);
		mAlistSubtitleTriggerStop.add(triggerStop);
	}

	/**
	 * Linear scan over half-open intervals [start, stop); with overlapping entries the earliest
	 * listed wins, and -1 means none covers the time.
	 */
	protected int GetSubtitleIndex(long time) {
		int index = -1;
		int count = mAlistSubtitleText.size();
		for (int i=0; i<count; i++) {
			if (time >= mAlistSubtitleTriggerStart.get(i) && time < mAlistSubtitleTriggerStop.get(i)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * "01:02:03,456" gives 456 + 1000 * (3 + (2 + 1*60)*60) = 3723456 ms. Any other shape yields
	 * -1.
	 */
	protected static long getTimeFromString(String timeString) {
		// expect 3 digit msecs at end
		String [] whole_frac_tokens = timeString.split("[,]");
		if (whole_frac_tokens.length != 2 || whole_frac_tokens[1].length() != 3) {
			Log.w(TAG, "getTimeFromString: expected 3 ms digits!");
			return -1;
		}
		long frac_ms = Integer.parseInt(whole_frac_tokens[1]);
		// expect 2 digits each for hh:mm:ss
		String [] hh_mm_ss_tokens = whole_frac_tokens[0].split("[:]");
		if (hh_mm_ss_tokens.length != 3 || hh_mm_ss_tokens[0].length() != 2 ||
				hh_mm_ss_tokens[1].length() != 2 || hh_mm_ss_tokens[2].length() != 2) {
			Log.w(TAG, "getTimeFromString: expected hh:mm:ss, 2 digits each!");
			return -1;
		}
		long hh = Integer.parseInt(hh_mm_ss_tokens[0]);
		long mm = Integer.parseInt(hh_mm_ss_tokens[1]);
		long ss = Integer.parseInt(hh_mm_ss_tokens[2]);
		// convert to msecs
		return frac_ms + 1000 * ( ss + (mm + hh*60)*60  );
	}

	/**
	 * Returns the next line holding any non-whitespace character, or null at end of input or on a
	 * read error.
	 */
	protected static String getNonBlankLine(BufferedReader buffReader) {
		String ln = null;
		while (true) {
			// read next line
			try {
				ln = buffReader.readLine();
			} catch (IOException except) {
				ln = null;
				break;
			}
			// no more?
			if (null == ln)
				break;
			// test against our criteria
			boolean isBlank = true;
			for (int c=0; c < ln.length(); c++) {
				Character chr = ln.charAt(c);
				if (Character.isWhitespace(chr))
					continue;
				isBlank = false;
				break;
			}
			if (!isBlank)
				break;
		}
		return ln;
	}

	/**
	 * The player and the subtitle timer are released here; surfaceCreated makes new ones if the
	 * surface comes back.
	 */
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// A cancelled Timer cannot be scheduled again, so it is nulled for surfaceCreated to
		// replace.
		mSubtitleTimer.cancel();
		mSubtitleTimer = null;
		Log.w(TAG, "surfaceDestroyed");
	}
	
	/**
	 * Timer ticks run on the timer's own thread, and the TextView may only be changed on the UI
	 * thread.
	 */
	private void subtitleTick() {
		runOnUiThread(subtitleUpdateTask);
	}
	
    /**
     * With an entry from 1000 to 3000 ms, the tick moving from 980 to 1000 changes the index from
     * -1 to 0 and shows its text; text is set only when the index changes, not on every tick.
     */
    private Runnable subtitleUpdateTask  = new Runnable() {
    	public void run() {
    		// adjust the elapsed timer
    		long prevTime = mSubtitleTimeElapsed;
    		mSubtitleTimeElapsed += mSubtitleTimePeriod;
    		int prevIndex = GetSubtitleIndex(prevTime);
    		int currentIndex = GetSubtitleIndex(mSubtitleTimeElapsed);
    		if (prevIndex != currentIndex) {
    			if (currentIndex >= 0) {
        			mSubtitle.setText(mAlistSubtitleText.get(currentIndex));
     			}
    			else {
    				mSubtitle.setText(mSubtitleNoText);
    			}
    		}
    	}	  
    };
}

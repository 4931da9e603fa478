/*
 * Bridges a native engine, loaded through System.loadLibrary in the static block, to the Android
 * app, with native entry points plus public static helpers for movie playback, in-app purchase,
 * HTTP requests, hot links, the soft keyboard, accelerometer tilt, sound playback and touch input.
 * All state is static and is shared by every caller; fields such as ACTIVITY, window,
 * SURFACE_VIEW, DELEGATE and the handler objects are assigned outside this class and must be set
 * before the methods that use them run. onFreemiumResume picks one store and creates its object,
 * and the buy, restore and activity-result methods then dispatch on whichever store field is
 * non-null. Touch events are mapped onto two finger slots and appended as MotionEventEx records to
 * motion_touch_list.
 */
package com.melnovex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.melnovex.Extern.sdk_amazon.AmazonInApp;
import com.melnovex.Extern.sdk_east2west.East2WestInApp;
import com.melnovex.Extern.sdk_googleplay.GooglePlayInApp;
import com.melnovex.Extern.sdk_googleplay.IabHelper;
import com.melnovex.Extern.sdk_tstore.TStoreInApp;
import com.melnovex.HdOv3.AccelerometerListener;
import com.melnovex.HdOv3.AppDelegate;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class JNILib {
    /**
     * Target of onShowLoading, onHideLoading and onUpdatesurface; those calls throw
     * NullPointerException while it is still null.
     */
    public static AppDelegate DELEGATE;

    public static String getPackageName(){
        // Reads the package name through the window's context, so window must be assigned first;
        // the purchase paths build their SKU from this value.
        return window.getContext().getPackageName();
    }

	public static void onNativeMovieStart(String movie_path) 
	{
        Log.w(":onNativeMovieStart", movie_path);

    	// The volatile flag is set on the calling thread before the UI work is posted, so
    	// onNativeMoviePoll reports true at once, even before the playback activity has started.
    	bVideoIsRunning = true;
    	MOVIE_PATH = movie_path;

    	// Run on the UI thread
    	ACTIVITY.runOnUiThread(new Runnable() {  
			@Override
			public void run() {
				// Hide surface view
				SURFACE_VIEW.setVisibility(View.GONE);

	            Intent i = new Intent(ACTIVITY, VideoPlaybackActivity.class);
	            // Request code 1 means the result is delivered to ACTIVITY's onActivityResult with
	            // that code.
	            ACTIVITY.startActivityForResult(i, 1); 
			}  
    	});  
	}

	/**
	 * The argument is not used; the volatile flag makes a change written on another thread visible
	 * here.
	 */
	public static boolean onNativeMoviePoll(int ignore) 
	{
		return bVideoIsRunning;
	}
	
	/**
	 * Values 1 to 5 select Amazon, Google Play, TStore, KT and East2West; any other value does
	 * nothing. A call creates only the chosen store's object and does not clear objects created by
	 * earlier calls.
	 */
	public static void onFreemiumResume(int which_launcher)
	{
        if (which_launcher==1)
        {
            Log.w("inapp","onFreemiumResume: Amazon");
            JNILib.amazon_inapp = new AmazonInApp();
        }
        else if (which_launcher==2)
        {
            if (IabHelper.isBillingAvailable(JNILib.window.getContext()))
            {
                Log.w("inapp","onFreemiumResume: Google Play");
                googleplay_inapp = new GooglePlayInApp(JNILib.window.getContext());
            }
            else
            {
                // When billing is unavailable, the engine is notified with event id 12 and
                // parameter 0, and googleplay_inapp keeps whatever value it already had.
                JNILib.OnInternalEvent((long)12,(long)0);
            }
        }
        else if (which_launcher==3)
        {
            Log.w("inapp","onFreemiumResume: SKT (TStore)");
            // TStore is represented by an Intent for the TStoreInApp activity, which buy and
            // restore start later.
            JNILib.tstore_inapp = new Intent();
            JNILib.tstore_inapp.setClass(JNILib.window.getContext(), TStoreInApp.class);
        }
        else if (which_launcher==4)
        {
            // Only logs; no store object is created, so buy and restore then do nothing unless
            // another store was set earlier.
            Log.w("inapp","onFreemiumResume: KT");
        }
        else if (which_launcher==5)
        {
            Log.w("inapp","onFreemiumResume: East2West");
            JNILib.east2west_inapp = new East2WestInApp();
        }
    }

    /**
     * Stores are checked in the fixed order TStore, Amazon, Google Play, East2West, and only the
     * first non-null one is used; with none set, the call does nothing.
     */
    public static void onFreemiumBuyFull(int ignore)
    {
        if (tstore_inapp!=null)
        {
            // Buy sets tstore_inAppPurchase while restore sets tstore_inAppPurchaseResume before
            // starting the same activity, which is the only difference between the two TStore
            // paths.
            tstore_inAppPurchase = true;
            window.getContext().startActivity(tstore_inapp);
        }
        else
        if (amazon_inapp!=null)
        {
            // The Amazon SKU is the package name plus ".buyfull", so package com.example.game
            // gives "com.example.game.buyfull".
            PurchasingManager.initiatePurchaseRequest(getPackageName()+".buyfull");
            Log.w("inapp",getPackageName()+".buyfull");
        }
        else
        if (googleplay_inapp!=null)
        {
            // Google Play is given the bare "buyfull" SKU, while the log line prints the
            // package-prefixed name.
            googleplay_inapp.initiatePurchaseRequest("buyfull");
            Log.w("inapp",getPackageName()+".buyfull");
        }
        else
        if (east2west_inapp!=null)
        {
            east2west_inapp.initiatePurchaseRequest(ACTIVITY);
        }
    }

    public static void onFreemiumRestore(int ignore)
    {
        if (tstore_inapp!=null)
        {
            tstore_inAppPurchaseResume = true;
            window.getContext().startActivity(tstore_inapp);
        }
        else
        if (amazon_inapp!=null)
        {
            final Set<String> skus = new HashSet <String>();
            skus.add(getPackageName()+".buyfull");
            // Amazon restore sends an item data request for the single full-version SKU instead of
            // a purchase request.
            PurchasingManager.initiateItemDataRequest(skus);
        }
        else
        if (googleplay_inapp!=null)
        {
            // Google Play restore issues the same purchase request as buy.
            googleplay_inapp.initiatePurchaseRequest("buyfull");
            Log.w("inapp",getPackageName()+".buyfull");
        }
        else
        if (east2west_inapp!=null)
        {
            east2west_inapp.initiatePurchaseRequest(ACTIVITY);
        }
    }

    /**
     * Only the Google Play store object receives a shutdown call.
     */
    public static void onFreemiumShutdown()
    {
        if (googleplay_inapp!=null)
        {
            googleplay_inapp.onShutDown();
        }
    }

    public static void onShowLoading(int ignore)
    {
        DELEGATE.onShowLoading();
    }
    public static void onHideLoading(int ignore)
    {
        DELEGATE.onHideLoading();
    }
    public static void onUpdatesurface(int ignore)
    {
        DELEGATE.onUpdatesurface();
    }

    /**
     * Stores the latest accelerometer reading; nothing reaches the engine until SetTiltEx forwards
     * it.
     */
    public static void SaveTilt(float fX, float fY, float fZ)
    {  
    	tilt_x = fX;
    	tilt_y = fY;
    	tilt_z = fZ;
    }
    public static native int SetTilt(float fX, float fY, float fZ);
    // this function call SetTilt in the engine with saved x,y,z values from accelerometer  
    public static void SetTiltEx()
    {
    	// Forwards whatever SaveTilt last stored, or zeros if it was never called.
    	SetTilt(tilt_x, tilt_y, tilt_z);
    }   
	public static native int LoadWorld(int width, int height, float diagonal_inch, boolean multitouch, boolean accelerometer, 
	    	String apk_file_path, AssetManager assetmgr, boolean opengl_es_2);

	public static native int SetCachePath(String fullpath);
	public static native int UnloadWorld();
	public static native int RenderWorld();
	public static native int OnSurfaceChanged(int w, int h);
	public static native int OnKeyboard(int unicode);
	public static native int IncomingOSMessage(int dwMsg, float param1, float param2, int param3, int param4);
	/**
	 * Generic notification into the engine, identified by a numeric id with one parameter;
	 * onFreemiumResume uses it to report unavailable billing.
	 */
	public static native int OnInternalEvent(long pID, long pParam);
	public static native int OnSaveDatas();

    /**
     * Callback function and parameter come back as long here, although sendHttpRequest accepts
     * them as int.
     */
    public static native void HttpHandleResponse(boolean result, String response, long callback_function, long callback_parameter);

    public static native void LogFromCpp(String log);
    public static native void LogFromC(String log);

    public static String getDocumentDirectory()
	{
		return docFilePath;
	}

	public static AssetManager getAssetManager()
	{
		return asset_manager;
	}

	public static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	} 
	
	public static void onExitMessage(Context context)
	{
		// The dialog's only button ends the process with System.exit(0).
		AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage("The installation is incorrect.\n\nThe application will now exit.")
		.setPositiveButton("OK",new android.content.DialogInterface.OnClickListener(){
				public void onClick(DialogInterface di,int w){System.exit(0);}}).show();   
	}	

	// API version
    public static int getSdkVersion() 
    {
        // Falls back to 3 when Build.VERSION.SDK, a string, cannot be parsed as an integer.
        int api = 3;

        try {
            api = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException nfe) {
        }
        return api;
    }

	public static void showSoftKeyboard(boolean shown)
	{
		if (shown)
		{
			// KEYBORAD_HANDLER must already be set, since both branches call it without a null
			// check.
			KEYBORAD_HANDLER.onShowKeyboard(window);
		}
		else
		{
			KEYBORAD_HANDLER.onHideKeyboard(window);
		}
	}

	public static boolean sendHttpRequest(int callback_function, int callback_parameter, String url)
	{
		try 
		{
			// Each call overwrites the request field, so it refers only to the most recent
			// request.
			request = new HttpThreadedRequest(url, callback_function, callback_parameter, HTTP_HANDLER);
			request.start();
			return true;
		}
		catch (MalformedURLException e) 
		{
		}
		// False is returned only when the HttpThreadedRequest constructor throws
		// MalformedURLException.
		return false;
	}

    public static boolean onHotLinks(String url)
    {
        try
        {
            // The URL object is built only to validate the string; a malformed URL returns false
            // and never reaches HOTLINKS_HANDLER.
            new URL(url);
        }
        catch (MalformedURLException e)
        {
            return false;
        }
        HOTLINKS_HANDLER.onHotLinks(url);
        return true;
    }
	// ------------------------------------------------
	// QueueEvent
	// ------------------------------------------------ 
	public static List<MotionEventEx> motion_touch_list = new Vector<MotionEventEx>();
	
    /**
     * Number of finger slots; touch_address holds the pointer id in each slot, with 255 marking a
     * free slot, and touch_down records whether a begin was already queued for it.
     */
    public static int ANDROID_FINGER_COUNT_MAX = 2;
    public static int[] touch_address = new int[ANDROID_FINGER_COUNT_MAX];
    public static boolean[] touch_down = new boolean[ANDROID_FINGER_COUNT_MAX];
    
    // World Multi-threading UI
	public static int world_loaded = 0;
	/**
	 * queueMotionEvent ignores all input unless world_loaded is exactly 1.
	 */
	public static int world_paused = 0;

    // Opengl
	public static boolean opengl_es_2 = false;
	public static boolean home_launcher = true;
	public static boolean googleplay_launcher = true;
	public static int googleplay_apk_file_version = 0;
	public static long googleplay_apk_file_size = 0;
	public static String google_play_base64_key = "";
	
    public static volatile boolean bVideoIsRunning;
    public static String MOVIE_PATH;
	public static SurfaceView SURFACE_VIEW = null;
	public static ExpansionFileCallback EXPANSION_FILE_CALLBACK = null;
	
    public static AssetManager asset_manager;
    public static Activity ACTIVITY;
    public static Window window;

    public static HttpHandlerRequest HTTP_HANDLER;
    public static HttpThreadedRequest request;

    public static HotLinksHandler HOTLINKS_HANDLER;
    
    public static SoftKeyboardHandler KEYBORAD_HANDLER;

    public static float tilt_x = 0.0f;
    public static float tilt_y = 0.0f;
    public static float tilt_z = 0.0f;
    public static float diagonal_inch = 0.0f;
    
    // Paths
    public static String apkFilePath = null;
    public static String docFilePath = null;

    // Sound
    public static float sound_volume = 0.0f;
    /**
     * A sound's id is its index in this Vector; entries are never removed, so ids stay stable and
     * unloaded entries are reused.
     */
    public static Vector<SoundObject> tab_sounds = new Vector<SoundObject>();

    // Accelerometer
    public static AccelerometerListener ACCELEROMETER_HANDLER;
    public static boolean accelerometer = true;
    public static boolean multitouch = false;

    // In-App Purchase (TSTORE)
    static Intent tstore_inapp;
    
    // In-App Purchase (AMAZON)
    static AmazonInApp amazon_inapp;

    // In-App Purchase (GOOGLE PLAY)
    static GooglePlayInApp googleplay_inapp;

    // In-App Purchase (EAST2WEST)
    static East2WestInApp east2west_inapp;

	public static int addSound(String sound_file)
	{
		// With slots 0 and 1 loaded and slot 2 unloaded, the scan reloads slot 2 and returns 2; if
		// every slot is loaded, a new entry is appended and its index returned.
		int id = -1;
		
		for (int i=0;i<tab_sounds.size();i++)
		{
			// Grab old sound
    		SoundObject sound = tab_sounds.elementAt(i);
    		// A failed load into a recycled slot returns -1 at once, without trying a new entry.
    		if (!sound.isLoaded())
    		{
    			// Recycle
    			if (sound.load(sound_file))
					return i;
				else
					return -1;
    		}
		}
		
    	SoundObject sound = new SoundObject();
        if (sound.load(sound_file))
        {
			tab_sounds.add(sound);
			id = tab_sounds.size()-1;
        }
        else
        {
			id = -1;
        }
        return id;
	}

	public static void removeSound(int id)
	{
		// Unloading keeps the entry in place, so other ids do not shift and addSound can later
		// reuse this slot.
		if (id!=-1)
		{
			if (id<tab_sounds.size())
			{
				SoundObject sound = tab_sounds.elementAt(id);
                // Release
				sound.unload();
			}
		}
	}

	public static void playSound(int sound_id)
	{
		if (sound_id!=-1)
		{
			if (sound_id<tab_sounds.size())
			{
				SoundObject sound = tab_sounds.elementAt(sound_id);
            	if (sound.mMediaPlayer.isPlaying())
                	sound.mMediaPlayer.seekTo(0);
            	// Every play rewinds to the start, so calling it on a playing sound restarts it.
            	sound.mMediaPlayer.seekTo(0);
            	sound.mMediaPlayer.start();
			}
		}
	}

	public static void stopSound(int sound_id)
	{
		if (sound_id!=-1)
		{
			if (sound_id<tab_sounds.size())
			{
				SoundObject sound = tab_sounds.elementAt(sound_id);            	
            	// Stopping is a pause, identical to pauseSound; the next playSound rewinds anyway.
            	sound.mMediaPlayer.pause();
			}
		}
	}

	public static void pauseSound(int sound_id)
	{
		if (sound_id!=-1)
		{
			if (sound_id<tab_sounds.size())
			{
				SoundObject sound = tab_sounds.elementAt(sound_id);            	
            	sound.mMediaPlayer.pause();
			}
		}
	}

	public static boolean isPlayingSound(int sound_id)
	{
		boolean play = false;
		if (sound_id!=-1)
		{
			if (sound_id<tab_sounds.size())
			{
				SoundObject sound = tab_sounds.elementAt(sound_id);            	
            	play = sound.mMediaPlayer.isPlaying();
			}
		}
		// False for id -1, for ids past the end, and for sounds that are not playing.
		return play;
	}

	public static void setLoopingSound(int sound_id,boolean looping)
	{
		if (sound_id!=-1)
		{
			if (sound_id<tab_sounds.size())
			{
				SoundObject sound = tab_sounds.elementAt(sound_id);            	
	            sound.mMediaPlayer.setLooping(looping);
			}
		}
	}

	public static boolean isLoopingSound(int sound_id)
	{
		boolean looping = false;
		if (sound_id!=-1)
		{
			if (sound_id<tab_sounds.size())
			{
				SoundObject sound = tab_sounds.elementAt(sound_id);            	
	            looping =sound.mMediaPlayer.isLooping();
			}
		}
		return looping;
	}

	public static void setVolumeSound(int sound_id,float volume)
	{
		if (sound_id!=-1)
		{
			if (sound_id<tab_sounds.size())
			{
				SoundObject sound = tab_sounds.elementAt(sound_id);            	
	            sound.mMediaPlayer.setVolume(volume, volume);
			}
		}
		// The volume is remembered even when the id is invalid, and unmuteSounds restores every
		// sound to this last value.
		sound_volume = volume;
	}

	public static void muteSounds()
	{
		for (int i=0;i<tab_sounds.size();i++)
		{
    		SoundObject sound = tab_sounds.elementAt(i);
            // Mute does not touch sound_volume, so unmuteSounds can restore the level.
            sound.mMediaPlayer.setVolume(0.0f, 0.0f);
		}
	}

	public static void unmuteSounds()
	{
		for (int i=0;i<tab_sounds.size();i++)
		{
    		SoundObject sound = tab_sounds.elementAt(i);
            sound.mMediaPlayer.setVolume(sound_volume, sound_volume);
		}
	}
 
	public static void queueKeyEvent(int keyCode, KeyEvent event) {

		int event_key_code = event.getKeyCode();
		int unicode_char = event.getUnicodeChar();
		// Enter and Search become 10; Del, Back and keys without a Unicode character become 8;
		// other keys pass their character through, so 'a' sends 97.
		if(keyCode==KeyEvent.KEYCODE_ENTER ||event_key_code==KeyEvent.KEYCODE_ENTER
				|| keyCode==KeyEvent.KEYCODE_SEARCH || event_key_code==KeyEvent.KEYCODE_SEARCH) {
			unicode_char = 10;
		} else if(unicode_char==0 || keyCode==KeyEvent.KEYCODE_DEL || event_key_code==KeyEvent.KEYCODE_DEL
				|| keyCode==KeyEvent.KEYCODE_BACK || event_key_code==KeyEvent.KEYCODE_BACK) {
			unicode_char = 8;
		}
		OnKeyboard(unicode_char);

	}

	// Touch types passed to MotionEventEx: 1 = begin, 2 = move, 3 = end
	public static void queueMotionEvent(MotionEvent event)
	{
		if (world_loaded==1)
		{
			// In single-touch mode only the first pointer is examined and every record reports a
			// count of 1.
			int pointer_count = 1;
			if (multitouch==true)
			{
				pointer_count = event.getPointerCount();
			}

	        // Masking removes the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
	        // compare as plain actions.
	        int action = event.getAction()&MotionEvent.ACTION_MASK;
	        int action_index = event.getActionIndex();
	        int pointer_id = event.getPointerId(action_index);
	        if (action==MotionEvent.ACTION_DOWN || action==MotionEvent.ACTION_POINTER_DOWN)
	        {
	        	// A new finger takes the first free slot and queues a begin (1); with both slots
	        	// taken the finger is ignored.
	        	for (int i=0;i<ANDROID_FINGER_COUNT_MAX;i++)
				{
					if (touch_address[i]!=255)
					continue;
			        if (touch_down[i]==false)
			        {
		        		motion_touch_list.add(new MotionEventEx(1,event.getX(action_index),event.getY(action_index),i,pointer_count));
			        	touch_address[i] = pointer_id;
			        	touch_down[i] = true;
                    }
			        break;
				}
	        }
	        else
	        if (action == MotionEvent.ACTION_MOVE)
	        {
	        	// Each pointer is matched to its slot by id; a slot already down queues a move
	        	// (2), otherwise a begin, so the engine always sees a begin before moves.
	        	for (int j=0;j<pointer_count;j++)
	        	{
			        pointer_id = event.getPointerId(j);
					int i = 0;
		        	for (i=0;i<ANDROID_FINGER_COUNT_MAX;i++)
					{
						if (touch_address[i]!=pointer_id)
						continue;
				        if (touch_down[i]==true)
				        {
				        	motion_touch_list.add(new MotionEventEx(2,event.getX(j),event.getY(j),i,pointer_count));
				        }
				        else
				        {
				        	motion_touch_list.add(new MotionEventEx(1,event.getX(j),event.getY(j),i,pointer_count));
				        }
			        	touch_down[i] = true;
			        	break;
					}
					// The loop ran to the end without a match, so this pointer has no slot yet and
					// claims a free one with a begin; with none free it is dropped.
					if (i==ANDROID_FINGER_COUNT_MAX)
					{
		        		for (i=0;i<ANDROID_FINGER_COUNT_MAX;i++)
						{
							if (touch_address[i]!= 255)
							continue;
			        		motion_touch_list.add(new MotionEventEx(1,event.getX(j),event.getY(j),i,pointer_count));
				        	touch_address[i] = pointer_id;
				        	touch_down[i] = true;
				        	break;
						}
					}
	        	}
	        }
	        else
	        if (action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_POINTER_UP)
	        {
				for (int i=0;i<ANDROID_FINGER_COUNT_MAX;i++)
				{
					// The lifted pointer's slot gets an end (3) and is freed; if it was never
					// marked down, a begin is queued first so every end follows a begin.
					if (touch_address[i]!=pointer_id)
					continue;
			        if (touch_down[i]==false)
			        {
			        	motion_touch_list.add(new MotionEventEx(1,event.getX(action_index),event.getY(action_index),i,pointer_count));
			        }
			        motion_touch_list.add(new MotionEventEx(3,event.getX(action_index),event.getY(action_index),i,pointer_count));
		        	touch_address[i] = 255;
		        	touch_down[i] = false;
		        	break;
				}
	        }
	        else
	        if (action==MotionEvent.ACTION_CANCEL)
	        {
	        	// A cancelled gesture ends every finger still held: each taken slot gets its end
	        	// (3) at that finger's last place and is freed.
				for (int i=0;i<ANDROID_FINGER_COUNT_MAX;i++)
				{
					if (touch_address[i]==255)
					continue;
					// findPointerIndex returns -1 when the id is absent from this event, and the
					// clamp to 0 then takes the first pointer's coordinates.
					int j = Math.max(event.findPointerIndex(touch_address[i]),0);
			        motion_touch_list.add(new MotionEventEx(3,event.getX(j),event.getY(j),i,pointer_count));
		        	touch_address[i] = 255;
		        	touch_down[i] = false;
				}
	        }
		}
		return;
	}

    /**
     * Only Google Play handles results; when a TStore or Amazon object exists it takes precedence,
     * is only logged, and false is returned.
     */
    public static boolean handleInAppActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        if (tstore_inapp!=null){
            android.util.Log.w("inapp","Unexpected call to JNILib.handleInAppActivityResult - tstore_inapp != null");
        }else if (amazon_inapp!=null){
            android.util.Log.w("inapp","Unexpected call to JNILib.handleInAppActivityResult - amazon_inapp != null");
        }else if (googleplay_inapp!=null){
            handled = googleplay_inapp.handleInAppActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    static MediaPlayer mp = null;

    public static boolean tstore_inAppPurchase = false;
    public static boolean tstore_inAppPurchaseResume = false;
    public static boolean gotExpansionURL = false;
    public static String EXPANSION_URL = "";
    public static String EXPANSION_FILENAME = "";

	/*!
	\brief Static initialization
	*/
    static
	{
        // Runs once when the class is first initialized, loading the native library before any
        // native method can be called and marking both finger slots free.
        System.loadLibrary("HdODelegate.v3");
		for (int i=0;i<ANDROID_FINGER_COUNT_MAX;i++)
		{
			touch_address[i] = 255;
			touch_down[i] = false;
        }

        Log.w("JNI", "static execution");

        tstore_inapp = null;
        amazon_inapp = null;
        googleplay_inapp = null;
        east2west_inapp = null;

        mp = null;

        tstore_inAppPurchase = false;
        tstore_inAppPurchaseResume = false;

        gotExpansionURL = false;
        EXPANSION_URL = "";
        EXPANSION_FILENAME = "";
	}
}

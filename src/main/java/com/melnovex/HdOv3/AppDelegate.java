/*
 * Boots a landscape, fullscreen native game and ties it to the Android lifecycle. onCreate
 * publishes the activity, assets, window and handlers into JNILib's static fields and works out
 * the screen diagonal. It then either calls startApp at once or first hands control to a Google
 * Play or home launcher downloader. startApp runs after onExpansionFileDataReady or a later
 * onResume once the data file is ready. startApp builds the GL view that drives rendering.
 * Lifecycle callbacks keep JNILib's world_paused and world_loaded flags, sound muting and
 * accelerometer listening in step with the activity.
 */
package com.melnovex.HdOv3;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;

import com.galdafen.launcher.LauncherDownloaderActivity;
import com.melnovex.ExpansionFileCallback;
import com.melnovex.Extern.sdk_googleplay.GooglePlayDownloaderActivity;
import com.melnovex.HotLinksHandler;
import com.melnovex.JNILib;
import com.melnovex.MyProgressDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppDelegate extends Activity implements AccelerometerListener, 
										HotLinksHandler,ExpansionFileCallback,SurfaceHolder.Callback {

	static final String TAG = "AppDelegate";
    /**
     * Set in onCreate, so getContext returns null for any caller that runs before the first
     * onCreate.
     */
    public static Context CONTEXT;
    
    private PowerManager.WakeLock wl;
 
    private AppRendererView 	mGLView;
    private SurfaceHolder holder;
    
    /**
     * Set true just before each call to startApp, and checked in onResume and
     * onExpansionFileDataReady so a later trigger does not build the GL view a second time.
     */
    private boolean mAppHasStarted = false;
  
    private static final int DIALOG_LOADING_SHOW = 0;
    private static final int DIALOG_LOADING_DISMISS = 1;
    private MyProgressDialog myProgressDialog =null;  
    /**
     * Built while the activity is constructed, so it is bound to that thread's looper (the main
     * thread). onShowLoading and onHideLoading can therefore be called from any thread, and the
     * dialog is still shown or dismissed on the main thread.
     */
    private Handler handler = new Handler(){
        public void dispatchMessage(Message msg) {
            switch(msg.what){
            case DIALOG_LOADING_SHOW:
                // The dialog is created on first use and reused for every later show.
                if (myProgressDialog == null) {
                    myProgressDialog = new MyProgressDialog(AppDelegate.getContext());
                }
               
                myProgressDialog.show(AppDelegate.getContext(), "", "", false, false, null);
                break;
                
            case DIALOG_LOADING_DISMISS:
                // A hide without a prior show, or a repeated hide, does nothing.
                if(myProgressDialog != null && myProgressDialog.isShowing()) {
                    myProgressDialog.dismiss();
                }
                break;
            }
            super.dispatchMessage(msg);
        }  
    };
    
    @Override
    public  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
       
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        // These statics are set before anything else, so native code and getContext callers see
        // this activity from the start.
        CONTEXT = this;         
        
        JNILib.ACTIVITY = this;    
        JNILib.DELEGATE = this;

        JNILib.HOTLINKS_HANDLER = this; 	//HotLinks 
        JNILib.ACCELEROMETER_HANDLER = this; //Accelerometer
        
        JNILib.asset_manager = getAssets();
        JNILib.window = getWindow();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts pixels to inches on each axis. For example, 1920x1080 at 480 dpi gives 4.0 and
        // 2.25, and the diagonal is sqrt(16 + 5.0625), about 4.59.
        float fWidth = (float) metrics.widthPixels / metrics.densityDpi;
        float fHeight = (float) metrics.heightPixels / metrics.densityDpi;
        JNILib.diagonal_inch = (float) Math.sqrt(fWidth * fWidth + fHeight * fHeight);
        
        if(JNILib.googleplay_launcher) // google play launcher?
        {
	        // Expects three lines: key, file size, file version. A missing asset, a missing line
	        // (readLine returns null, so toString throws) or a non-numeric value turns the Google
	        // Play path off, and the next branch is tried instead.
	        try{
		        InputStream inputStream = getAssets().open("googleplay_infos.txt");
		        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
	           
		        String line = in.readLine();
		        String google_play_base64_key = line;
		        
		        line = in.readLine();
		        long google_play_apk_file_size = Long.parseLong(line.toString());
		        
		        line = in.readLine();
		        int google_play_apk_file_version = Integer.parseInt(line.toString());

		        JNILib.google_play_base64_key = google_play_base64_key;
		        JNILib.googleplay_apk_file_size = google_play_apk_file_size;
		        JNILib.googleplay_apk_file_version = google_play_apk_file_version;
	        }
	        catch (Exception e) {
	            JNILib.googleplay_launcher = false;
	        }
        }
        
        if(!JNILib.googleplay_launcher&&JNILib.home_launcher) // home_launcher launcher?
        {
	        // Only checks that the asset can be opened; if it cannot, the home launcher path is
	        // turned off.
	        try{
		        InputStream inputStream = getAssets().open("home_launcher_infos.txt");
		        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));	         
		        in.close();
	        }
	        catch (Exception e) {
	        	JNILib.home_launcher = false;
	        }
        }
        
        if(!JNILib.googleplay_launcher&&!JNILib.home_launcher)
        {
        	// With neither launcher in use, the data comes from the installed APK and the app
        	// starts at once.
        	mAppHasStarted = true;
        	startApp();	
        }
        else
        {    
        	// Lets the downloader report back through onExpansionFileCleanPrevious and
        	// onExpansionFileDataReady.
        	JNILib.EXPANSION_FILE_CALLBACK = this; // watch expansion file state
        	
        	if(JNILib.googleplay_launcher){
        		
		        Intent dwldmgr = new Intent();
		        dwldmgr.setClass(AppDelegate.getContext(), GooglePlayDownloaderActivity.class);
		        dwldmgr.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(dwldmgr);
        	}
        	else if(JNILib.home_launcher&&!LauncherDownloaderActivity.startDownloadIfRequired(this,AppDelegate.class,"home_launcher_infos.txt")) {
				mAppHasStarted = true;
	        	startApp();	
        	}
        }   
    }
    
	/**
	 * Returns the directory on external storage that holds the expansion (obb) files.
	 */
	static public String getFullFilePath() {
        // Builds external storage + "/Android/obb/" + package name + "/". The trailing slash lets
        // getFullFilePathWithAppName append the file name directly.
        return (Environment.getExternalStorageDirectory())
                + "/Android/obb/" + JNILib.getPackageName()+"/";
	}
	static public String getFullFilePathWithAppName() {
		return getFullFilePath() + JNILib.EXPANSION_FILENAME ;  
	}

	public void forceExpansionFileDownload() {
        File patchesDirectory = new File(AppDelegate.getFullFilePath());
        // Matches names such as "main.<...>.obb". list returns null when the directory does not
        // exist, and the loop below is then skipped.
        String myFiles[] = patchesDirectory.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith("main") && name.endsWith("obb");
			}
        });
        
        if (myFiles != null) {
        	for (String myFile : myFiles) {
        		File file = new File(AppDelegate.getFullFilePath(), myFile);
        		file.delete();
        	}
        }
	}
	
	@Override
	public void onExpansionFileCleanPrevious() {
		forceExpansionFileDownload();
	}

	@Override
	public void onExpansionFileDataReady() {
		// The flag is set before posting, so a second callback cannot queue another startApp. The
		// post moves the start onto the main looper, since the callback may arrive on another
		// thread.
		if (!mAppHasStarted && (JNILib.googleplay_launcher||JNILib.home_launcher)) {
			mAppHasStarted = true;
		    Handler refresh = new Handler(Looper.getMainLooper());
		    refresh.post(new Runnable() {
		        public void run() {
		        	startApp();
		        }
		    });
		}
	}
    
    /**
     * Each caller runs this on the main thread, as setContentView requires. It fills in JNILib's
     * paths and feature flags, chooses the data file, and only then creates the GL view. The
     * renderer reads those values when the surface first changes.
     */
    public void startApp()
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        PackageManager packMgmr = getPackageManager();
        
        JNILib.docFilePath = getFilesDir().getAbsolutePath() + "/";
        
        JNILib.multitouch = packMgmr.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        JNILib.accelerometer = packMgmr.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        
        JNILib.SetCachePath(getCacheDir().getAbsolutePath() + "/");
        
        if (JNILib.googleplay_launcher||JNILib.home_launcher) {
        	// Launcher builds load from the obb file in the expansion directory rather than from
        	// the APK.
        	JNILib.apkFilePath = getFullFilePathWithAppName();
			if (JNILib.apkFilePath==null) {
				JNILib.onExitMessage(getContext());
				return;
	        }
        }
        else {
	        String pname = getPackageName();
	        
	        ApplicationInfo info;
	        try {
		        info = packMgmr.getApplicationInfo(pname, 0);
	        } catch (PackageManager.NameNotFoundException e) {
	            JNILib.onExitMessage(getContext());
	            return;
	        }
	       
	        // sourceDir is the installed APK path. AppRenderer later hands it to LoadWorld as the
	        // data source.
	        JNILib.apkFilePath = info.sourceDir;
	        
	        if (JNILib.apkFilePath==null) {
				JNILib.onExitMessage(getContext());
				return;
	        }
        }
        
        ActivityManager activityManager
        	= (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        	ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
	        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is ES 2.0
	        // and a device reporting 0x30000 also passes.
	        boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
	        mGLView = new AppRendererView(this,supportsEs2);    
        
        setContentView(mGLView);    
        
        holder = mGLView.getHolder();
        // The callback lets surfaceCreated publish mGLView to JNILib.SURFACE_VIEW.
        holder.addCallback(this);
    }
 
    public void onUpdatesurface(){
    	mGLView.onUpdatesurface();
    }
    
    public void onShowLoading(){
    	handler.sendEmptyMessage(DIALOG_LOADING_SHOW);
    }
    
    public void onHideLoading(){
    	handler.sendEmptyMessage(DIALOG_LOADING_DISMISS);
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
         Log.w(TAG, "surfaceChanged");     
    } 
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	JNILib.SURFACE_VIEW = mGLView;
    	Log.w(TAG, "surfaceCreated");
    } 
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
         Log.w(TAG, "surfaceDestroyed");     
    }
    
    public static Context getContext() { 
        return CONTEXT;
    }  
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
         super.onSaveInstanceState(outState);
         // world_loaded is 1 only after startApp has created mGLView and LoadWorld has succeeded,
         // so mGLView is not null here.
         if (JNILib.world_loaded==1) {
	         JNILib.OnSaveDatas();
	         mGLView.onHideKeyboard(getWindow());
         }
    }
 
    @Override
    protected void onStart() {
        super.onStart();
    }
 
    @Override
    protected void onResume() {
        super.onResume();

		// Re-enters the downloader flow, for example when the user returns from the downloader
		// activity before the data is ready.
		if (!mAppHasStarted) {

	        if(JNILib.googleplay_launcher){
	        		
			        Intent dwldmgr = new Intent();
			        dwldmgr.setClass(AppDelegate.getContext(), GooglePlayDownloaderActivity.class);
			        dwldmgr.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        startActivity(dwldmgr);
	        	}
	        else if(JNILib.home_launcher&&!LauncherDownloaderActivity.startDownloadIfRequired(this,AppDelegate.class,"home_launcher_infos.txt")) {
			        mAppHasStarted = true;
					startApp();		
			}
		}
        
        // Clearing the pause flag lets AppRenderer resume drawing frames and handling surface
        // changes.
        JNILib.world_paused = 0;
        JNILib.unmuteSounds();
        
        // Listening starts here and stops in onPause, so sensor updates arrive only while the
        // activity is in the foreground.
        if(AccelerometerManager.isSupported())
        	AccelerometerManager.startListening(this);
    }
 
    @Override
    protected void onPause() {

        super.onPause();
        JNILib.world_paused = 1;
        JNILib.muteSounds(); 
        
        if(AccelerometerManager.isListening())
        	AccelerometerManager.stopListening();
        if (JNILib.world_loaded==1){
         mGLView.onHideKeyboard(getWindow());
        }
    }
 
    @Override
    protected void onStop() {
        super.onStop();
    }
 
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if(AccelerometerManager.isListening())
        	AccelerometerManager.stopListening();
        
        // world_loaded is cleared before UnloadWorld, so the renderer's checks treat the world as
        // gone from that point on.
        JNILib.onFreemiumShutdown();

        if (JNILib.world_loaded==1){
        	mGLView.onHideKeyboard(getWindow());
        	JNILib.world_loaded = 0;
        	 JNILib.UnloadWorld();
        }   	
       
    }

    
    public void onAccelerationChanged(float x, float y, float z) {
		 WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		 int rotation = wm.getDefaultDisplay().getRotation();
		 
    	 // Only ROTATION_0 swaps the first two axes; every other rotation passes them through. For
    	 // example, x=1, y=2 at ROTATION_0 calls SaveTilt(2, 1, z).
    	 switch (rotation) {
         case Surface.ROTATION_0:
      			JNILib.SaveTilt(y,x,z);
       			break;
       
         case Surface.ROTATION_270:
      			JNILib.SaveTilt(x,y,z);
      			break;
         case Surface.ROTATION_180:
      			JNILib.SaveTilt(x,y,z);
       			break;

         case Surface.ROTATION_90:
      			JNILib.SaveTilt(x,y,z);
      			break;
      	}
	}
    
    @Override
	public void onHotLinks(String url) {
			// Opens the URL in whichever installed app handles ACTION_VIEW for it.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
			this.startActivity(browserIntent); 
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
		// JNILib's in-app handler gets the first chance at the result; only results it reports as
		// unhandled reach the default handling.
		if (!JNILib.handleInAppActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by InApp system.");
		}
	}

}

/*
 * Downloads one expansion file described by a properties asset, shows its progress and reports
 * back when the data is ready. A static starter (startDownloadIfRequired or startDownload) parses
 * uri, size, limitSize and roundSize into static fields and takes the file name from the last uri
 * segment. It then opens this activity in a new task; startDownloadIfRequired does so only when
 * the file is not already in place. The static fields are shared between the starters and the
 * activity instance, so a starter must run before the activity is created. onCreate builds the UI
 * in code, checks for the file again and asks LauncherDownloaderService to start. onStart and
 * onStop connect and disconnect the client stub, and onServiceConnected supplies the proxy that
 * the buttons use. The service callbacks onDownloadProgress and onDownloadStateChanged update the
 * views; on completion JNILib.EXPANSION_FILE_CALLBACK.onExpansionFileDataReady is called and the
 * activity finishes.
 */
package com.galdafen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.vending.custom.downloader.DownloadProgressInfo;
import com.google.android.vending.custom.downloader.DownloaderClientMarshaller;
import com.google.android.vending.custom.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.custom.downloader.Helpers;
import com.google.android.vending.custom.downloader.IDownloaderClient;
import com.google.android.vending.custom.downloader.IDownloaderService;
import com.google.android.vending.custom.downloader.IStub;
import com.google.android.vending.custom.downloader.impl.V3CustomNotification;
import com.melnovex.JNILib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The activity is the download client: the service reaches onServiceConnected, onDownloadProgress
 * and onDownloadStateChanged through the stub created in initializeDownloadUI.
 */
public class LauncherDownloaderActivity extends Activity implements IDownloaderClient {
	
    private static final String LOG_TAG = "LauncherDownloader";
    /**
     * Set by the static starters. It is the context for the file check in onCreate, it is finished
     * by the cancel dialog, and its focus is checked on completion, so it must be set before this
     * activity is created.
     */
    private static Activity providedActivity = null;
    private static Class<?> providedActivityClass = null;
    /**
     * Holds the most recent instance, set in onCreate; the cancel dialog uses it as its context
     * and to build the partial-file path.
     */
    private static Activity mActivity = null;
    /**
     * The last path segment of mUri, e.g. "a/b/main.obb" gives "main.obb"; it names both the
     * delivered file and its ".tmp" partial file.
     */
    private static String 	mFileName = "";

    /**
     * Set once the download completes or OK is pressed; onStart and onWindowFocusChanged read it
     * to clear notifications, and onStart then closes this activity.
     */
    public static boolean mDownloadFinished = false;

    /**
     * Created once in initializeDownloadUI, so it is null before that; onStart and onStop check
     * for this.
     */
    private IStub mDownloaderClientStub;
    /**
     * Stays null until onServiceConnected runs, which is why the pause and cancel handlers test it
     * before use.
     */
    private IDownloaderService mRemoteService;
    private TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;
    private View mDashboard;
    private View mCellMessage;
    private View mMainView;
    /**
     * Also serves as the "UI already built" flag: initializeDownloadUI creates views only while
     * this is null.
     */
    private ProgressBar mPB = null;

    private Button mPauseButton;
    private Button mWiFiSettingsButton;
    private Button mResumeOverCellular;

    public static String mUri = "";
    /**
     * Configured file size in bytes; -1 means the properties file has not set it, and the starters
     * reject values of zero or less.
     */
    public static long mSizeInBytes = -1;
    /**
     * Downloads whose size is below this value resume over cellular without asking. When it is
     * left at -1, no positive size qualifies, so the user is always asked.
     */
    public static long mLimitSize = -1;
    
    /**
     * The last state reported by the service. It starts at 0, and initializeDownloadUI uses it to
     * choose how the pause button behaves.
     */
    private int mState;
    /**
     * Tracks what the pause button currently represents; the button toggles it, and every state
     * change sets it again.
     */
    private boolean mStatePaused;
    /**
     * The total byte count from the latest progress report, used to fill the bar to 100% on
     * completion.
     */
    private long mOverallTotal = 0;

    private void setState(int newState) {
        // Leaves the status text alone when the service repeats a state.
        if (mState != newState) {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringFromState(newState));
        }
    }

    private void setButtonPausedState(boolean paused) {
        mStatePaused = paused;
        // The label shows the action the button will take; message 23 also labels the
        // resume-over-cellular button.
        String s = paused ? Helpers.sMessages[23] :  Helpers.sMessages[22];
        mPauseButton.setText(s);
    }
    
    static boolean expansionFilesDelivered(Context context, String fileName, long sizeInBytes) {
    	// Side effect: the file name is published to JNILib before any check runs.
    	JNILib.EXPANSION_FILENAME = fileName;
    	// True only if the file exists. A size of 0 skips the size-matching check, leaving only
    	// the existence check that ignores size.
    	return (sizeInBytes == 0 || Helpers.doesFileExist(context, fileName, sizeInBytes, false)) && Helpers.doesFileExistWithoutSize(context, fileName);
    }

    /**
     * Builds the download UI once and wires up the button listeners.
     */
    private void initializeDownloadUI() {
    	// Only the first call builds the view tree and the stub. Later calls, such as the one in
    	// onCreate after the service starts, skip straight to the listener wiring below, which is
    	// redone on every call according to mState.
    	if (mPB == null){
    		// Binds this client to LauncherDownloaderService; the stub is connected in onStart.
    		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,LauncherDownloaderService.class);
    		mPB = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    		// Fixed view ids let the RelativeLayout rules below refer to views; the bar's id
    		// anchors the percent, speed and time labels.
    		mPB.setId(53063);
    		mStatusText = new TextView(this);
    		mProgressFraction = new TextView(this);
    		mProgressPercent = new TextView(this);
    		mAverageSpeed = new TextView(this);
    		mTimeRemaining = new TextView(this);
    		mDashboard = new LinearLayout(this);
    		mPauseButton = new Button(this);
    		
    		LinearLayout ll = new LinearLayout(this);
    		ll.setOrientation(LinearLayout.VERTICAL);
    		android.widget.LinearLayout.LayoutParams llParams = new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    		
    		ll.setLayoutParams(llParams);
    		
			LinearLayout ll2 = new LinearLayout(this);
        	ll2.setOrientation(LinearLayout.VERTICAL);
			android.widget.LinearLayout.LayoutParams llParams2 = new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.0f);
			ll2.setLayoutParams(llParams2);
			
			LinearLayout.LayoutParams paramsTV = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			paramsTV.setMargins(5, 10, 5, 10);
			mStatusText.setTypeface(null, Typeface.BOLD);
    		mStatusText.setLayoutParams(paramsTV);
    		mStatusText.setId(654321);
        	ll2.addView(mStatusText);
        	
			LinearLayout ll3 = new LinearLayout(this);
        	ll3.setOrientation(LinearLayout.VERTICAL);
			android.widget.RelativeLayout.LayoutParams llParams3 = new android.widget.RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llParams3.addRule(RelativeLayout.BELOW,574785);
        	ll3.setLayoutParams(llParams3);
        	
    		RelativeLayout rl = new RelativeLayout(this);
    		rl.setId(746087);
    		// A weight of 1 lets the progress block take the spare vertical space in the column.
    		rl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

    		RelativeLayout.LayoutParams paramsTV1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		// Shows 0 of the configured size until the first progress report arrives.
    		mProgressFraction.setText(Helpers.getDownloadProgressString(0, mSizeInBytes));
    		mProgressFraction.setId(574785);
    		paramsTV1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		mProgressFraction.setLayoutParams(paramsTV1);
    		rl.addView(mProgressFraction);
    		
    		RelativeLayout.LayoutParams paramsTV2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		mProgressPercent.setText("0%");
    		// Right-aligns the percent label with the right edge of the progress bar.
    		paramsTV2.addRule(RelativeLayout.ALIGN_RIGHT, mPB.getId());
    		mProgressPercent.setLayoutParams(paramsTV2);
    		rl.addView(mProgressPercent);
    		
    		RelativeLayout.LayoutParams paramsTV3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    		paramsTV3.setMargins(10,10,10,10);
    		// The bar sits under the fraction text, and the speed and time labels are placed under
    		// the bar.
    		paramsTV3.addRule(RelativeLayout.BELOW,mProgressFraction.getId());
    		mPB.setLayoutParams(paramsTV3);
    		rl.addView(mPB);

    		RelativeLayout.LayoutParams paramsTV4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		paramsTV4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		paramsTV4.addRule(RelativeLayout.BELOW,mPB.getId());
    		mAverageSpeed.setLayoutParams(paramsTV4);
    		rl.addView(mAverageSpeed);
    		
    		RelativeLayout.LayoutParams paramsTV5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		paramsTV5.addRule(RelativeLayout.ALIGN_RIGHT, mPB.getId());
    		paramsTV5.addRule(RelativeLayout.BELOW,mPB.getId());
    		mTimeRemaining.setLayoutParams(paramsTV5);
    		rl.addView(mTimeRemaining);
    		
    		ll3.addView(rl);
    		
    		// mDashboard was created as a LinearLayout above, so this cast holds.
    		LinearLayout tmpDashboard = (LinearLayout)mDashboard;
    		tmpDashboard.setOrientation(LinearLayout.HORIZONTAL);
    		tmpDashboard.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    		LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
    		mPauseButton.setMinimumWidth(94);
    		mPauseButton.setMinimumHeight(40);
    		paramsButton.setMargins(10, 10, 5, 10);
    		mPauseButton.setLayoutParams(paramsButton);
    		tmpDashboard.addView(mPauseButton);
    		
    		Button cancelButton = new Button(this);
    		LinearLayout.LayoutParams paramsCancelButton = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
    		cancelButton.setText(Helpers.sMessages[24]);
    		paramsCancelButton.setMargins(10, 10, 5, 10);
    		cancelButton.setLayoutParams(paramsCancelButton);
    		
    		cancelButton.setOnClickListener(new View.OnClickListener() {
    	    	public void onClick(View view) {
    	    		// The download is paused while the question is open. The negative button
    	    		// resumes it only if the user had not paused it already. Before the service
    	    		// has connected there is nothing to pause.
    	    		if (mRemoteService != null)
    	    			mRemoteService.requestPauseDownload();
    	    		// mActivity is set in onCreate before this method runs, so the dialog always
    	    		// has a context.
    	    		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

    	    		builder.setMessage(Helpers.sMessages[28])
    	    		       .setTitle(Helpers.sMessages[27]);
    	    		               
    	    		builder.setPositiveButton(Helpers.sMessages[29], new DialogInterface.OnClickListener() {
    	    		           public void onClick(DialogInterface dialog, int id) {
    	    		        	   // Confirming cancel clears every notification of this app,
    	    		        	   // deletes the partial file and closes both the caller and this
    	    		        	   // activity.
    	    		        	   NotificationManager mNotificationManager =
    	    		                   (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	    		        	   mNotificationManager.cancelAll();
    	    		        	   String fname = Environment.getExternalStorageDirectory().toString() + "/Android/obb" + File.separator + mActivity.getPackageName() + File.separator + mFileName + ".tmp";
    	    		        	   File f = new File (fname);
    	    		        	   if (f.exists())
    	    		        	   {
    	    		        		   Log.i("deleteTmpFile","File exists: " + fname);
    	    				           f.delete();
    	    				       } else {
    	    				    	   Log.i("deleteTmpFile","File does not exist: " + fname);
    	    			           }
    	    		        	   // The caller is finished too, so neither activity remains after
    	    		        	   // a cancel.
    	    		        	   providedActivity.finish();
    	    		        	   mActivity.finish();
    	    		           }
    	    		       });
    	    		builder.setNegativeButton(Helpers.sMessages[30], new DialogInterface.OnClickListener() {
    	    		           public void onClick(DialogInterface dialog, int id) {
    	    		               // User cancelled the dialog
    	    		        	   if(!mStatePaused && mRemoteService != null)
    	    		        		   mRemoteService.requestContinueDownload();
    	    		           }
    	    		       });
    	    		
    	    		// Create the AlertDialog
    	    		AlertDialog dialog = builder.create();
    	    		dialog.show();
    	    	}
    	        });

    			tmpDashboard.addView(cancelButton);
        	
        	mDashboard = tmpDashboard;
    		ll3.addView(mDashboard);
    		ll2.addView(ll3);
    		
    		// The cellular-approval panel stays hidden until a state asks for cellular permission.
    		LinearLayout approveCellular = new LinearLayout(this);
    		approveCellular.setOrientation(LinearLayout.VERTICAL);
    		approveCellular.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    		
    		TextView cellMessageText1 = new TextView(this);
    		LinearLayout.LayoutParams paramsTV6 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    		cellMessageText1.setText(Helpers.sMessages[20]);
    		cellMessageText1.setLayoutParams(paramsTV6);
    		approveCellular.addView(cellMessageText1);
    		
    		TextView cellMessageText2 = new TextView(this);
    		LinearLayout.LayoutParams paramsTV7 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    		cellMessageText2.setText(Helpers.sMessages[21]);
    		cellMessageText2.setLayoutParams(paramsTV7);
    		approveCellular.addView(cellMessageText2);
    		
    		LinearLayout buttonRow = new LinearLayout(this);
    		LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    		buttonRow.setLayoutParams(buttonRowParams);
    		
    		mResumeOverCellular = new Button(this);
    		LinearLayout.LayoutParams cellularButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		mResumeOverCellular.setText(Helpers.sMessages[23]);
    		mResumeOverCellular.setLayoutParams(cellularButtonParams);
    		buttonRow.addView(mResumeOverCellular);
    		
    		Button wifiSettingsButton = new Button(this);
    		LinearLayout.LayoutParams wifiSettingsButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		wifiSettingsButton.setText(Helpers.sMessages[25]);
    		wifiSettingsButton.setLayoutParams(wifiSettingsButtonParams);
    		mWiFiSettingsButton = wifiSettingsButton;
    		buttonRow.addView(wifiSettingsButton);
    		
    		approveCellular.addView(buttonRow);
    		
    		mCellMessage = approveCellular;
    		// Hidden from the start; onDownloadStateChanged is the only code that shows it.
    		mCellMessage.setVisibility(View.GONE);
    		ll2.addView(mCellMessage);
    		ll.addView(ll2);
    		// The content view is set only on the first build.
    		setContentView(ll);
    		mMainView = ll;
    	}
		
		// If the download already completed before this call, the last progress is redrawn, the
		// bar is filled, and the pause button becomes an OK button that ends the flow.
		if(mState == IDownloaderClient.STATE_COMPLETED){
			onDownloadProgress(mLastProgress);
			// total*100/total gives 100 for any non-zero total.
			mProgressPercent.setText(Long.toString(mOverallTotal * 100 / mOverallTotal) + "%");
            mProgressFraction.setText(Helpers.getDownloadProgressString(mOverallTotal, mOverallTotal));
            // Byte counts are shifted right by 8 (divided by 256) so they fit in an int; e.g.
            // 3221225472 bytes (3 GB) becomes 12582912.
            mPB.setMax((int) (mOverallTotal >> 8));
            mPB.setProgress((int) (mOverallTotal >> 8));
			mPauseButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {
		        	mDownloadFinished = true;
		            NotificationManager mNotificationManager =
		                   (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		               mNotificationManager.cancelAll();
		            launchProvidedActivity();
		            finish();
		        }
		    });
            mPauseButton.setText("OK");
		}
		else{
			// In every other state the button toggles between pause and resume on the remote
			// service.
			mPauseButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {
		            // nothing to pause or resume before the service has connected
		            if (mRemoteService == null)
		                return;
		            if (mStatePaused) {
		                mRemoteService.requestContinueDownload();
		            } else {
		                mRemoteService.requestPauseDownload();
		            }
		            // The label flips at once; the next state callback sets it again from the
		            // service's view.
		            setButtonPausedState(!mStatePaused);
		        }
		    });
		}
        
        // Opens the system Wi-Fi settings so the user can connect there instead of approving
        // cellular data.
        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        mResumeOverCellular.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The cellular flag must be set before continuing, or the service would pause
                // again for lack of permission.
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                mCellMessage.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before the UI is built because the cancel dialog uses it.
        mActivity = this;
        // The UI is built before the file check, so it exists even when the file turns out to be
        // present.
        initializeDownloadUI();
    	
        // Check if expansion files are available before going any further
        if(!expansionFilesDelivered(providedActivity, mFileName, mSizeInBytes))
        {   
            try {
                Intent launchIntent = getIntent();
                // Intent that reopens this activity from the download notification, carrying the
                // launch action and categories. CLEAR_TOP brings an existing instance forward and
                // clears activities above it instead of stacking another one.
                Intent intentToLaunchThisActivityFromNotification = new Intent(
                        this, this.getClass());
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }
                // Build PendingIntent used to open this activity from
                // Notification
                PendingIntent pendingIntent = PendingIntent.getActivity(this,
                        0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
                // Request to start the download
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                        pendingIntent, LauncherDownloaderService.class, mUri, mSizeInBytes);
                	// Only one retry is made. If the second call also reports nothing to download,
                	// control falls through and onCreate ends with the activity still showing its
                	// idle UI.
                	if(startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
                	{
                		// The service saw nothing to download; clean up and retry
                		JNILib.EXPANSION_FILE_CALLBACK.onExpansionFileCleanPrevious();
                		startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                        pendingIntent, LauncherDownloaderService.class, mUri, mSizeInBytes);
                	}
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    // The DownloaderService has started downloading the files,
                    // show progress
                    initializeDownloadUI();
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }
        else
        {
        	// The file is already present: the callback is told the data is ready and the activity
        	// closes without showing progress.
        	JNILib.EXPANSION_FILE_CALLBACK.onExpansionFileDataReady();
        	this.finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        	// Connects every time the activity becomes visible, which restores callbacks after
        	// onStop disconnected them.
        	if(mDownloaderClientStub != null)
        		mDownloaderClientStub.connect(this);
        	 // If the download finished here or through the notification, notifications are
        	 // cleared and the activity closes.
        	 if(V3CustomNotification.downloadFinished|| mDownloadFinished){
        		 NotificationManager mNotificationManager =
    	                   (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	               mNotificationManager.cancelAll();
    	            launchProvidedActivity();
    	            finish();
             }
    }

    @Override
    protected void onStop() {
    	if(mDownloaderClientStub != null){
            // Stops callbacks while the activity is not visible; onStart reconnects.
            mDownloaderClientStub.disconnect(this);
    	}
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // From here on the pause, cancel and cellular handlers can reach the service.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Tells the service where to send progress and state updates for this client.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }
    
    /**
     * The latest progress report, kept so initializeDownloadUI can redraw it when rebuilding in
     * the completed state.
     */
    private DownloadProgressInfo mLastProgress;
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
    	// The factor 1000/1024 means a speed value of 512 shows as "500.00 KB/s"; the format uses
    	// the default locale's decimal separator.
    	mAverageSpeed.setText(String.format("%.2f", progress.mCurrentSpeed * 1000.0f / 1024.0f) + " KB/s");
    	SimpleDateFormat sdf;
    	// Above one hour (3600000 ms) the time is shown as hours:minutes, otherwise as
    	// minutes:seconds.
    	if(progress.mTimeRemaining > 3600000){
    		sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
    	} else {
    		sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
    	}
    	// The remaining milliseconds are formatted as a clock time. Subtracting the raw zone
    	// offset cancels the offset the local formatter adds back, so 90000 ms shows as "01:30".
    	mTimeRemaining.setText(Helpers.sMessages[26] + " " + sdf.format(new Date(progress.mTimeRemaining-TimeZone.getDefault().getRawOffset())));
        // Max and progress use the same shift, which keeps their ratio.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        // Integer percent, e.g. 750 of 1000 bytes gives "75%".
        mProgressPercent.setText(Long.toString(progress.mOverallProgress
                * 100 / progress.mOverallTotal) + "%");
        mProgressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                        progress.mOverallTotal));
        // Remembered so the completed state can fill the bar without a new report.
        mOverallTotal = progress.mOverallTotal;
        mLastProgress = progress;
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // The status text is updated before any view visibility changes.
        setState(newState);
        // Defaults: dashboard shown and cellular panel hidden unless a case below says otherwise.
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                // STATE_IDLE means the service is listening, so it's
                // safe to start making calls via mRemoteService.
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                showDashboard = true;
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                indeterminate = false;
                break;

            // Failed states hide the pause and cancel row and stop the bar's animation.
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;
                
            // Completion fills the bar, turns the pause button into OK, reports the data as ready
            // and finishes. The early return skips the visibility code below.
            case IDownloaderClient.STATE_COMPLETED:
            	mProgressPercent.setText(Long.toString(mOverallTotal * 100 / mOverallTotal) + "%");
	            mProgressFraction.setText(Helpers.getDownloadProgressString(mOverallTotal, mOverallTotal));
	            mPB.setMax((int) (mOverallTotal >> 8));
	            mPB.setProgress((int) (mOverallTotal >> 8));
	            mPauseButton.setOnClickListener(new View.OnClickListener() {
    		        public void onClick(View view) {
    		        	
    		        	NotificationManager mNotificationManager =
    		                   (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    		               mNotificationManager.cancelAll();
    		               mDownloadFinished = true;
    		            launchProvidedActivity();
    		            finish();
    		            
    		        }
    		    });
	            mPauseButton.setText("OK");
            	NotificationManager mNotificationManager =
		                   (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	            // Notifications are cleared here only when one of these windows has focus;
	            // otherwise mDownloadFinished lets onStart or onWindowFocusChanged clear them
	            // later.
	            if(mMainView.hasWindowFocus() || hasWindowFocus() || providedActivity.hasWindowFocus()){
	            	mNotificationManager.cancelAll();
	            	launchProvidedActivity();
	               
	            }
	            mDownloadFinished = true;
            	JNILib.EXPANSION_FILE_CALLBACK.onExpansionFileDataReady();
            	finish();
            	return;
            // Cellular permission needed: the dashboard is swapped for the approval panel.
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;

            // A user pause keeps the dashboard visible so the button can resume.
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;
                
            // Unknown states count as paused with an animated bar.
            default:
                paused = true;
                indeterminate = true;
                showDashboard = true;
        }
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        // Visibility is written only when it changes.
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        // Worked case: with size 20000000 and limitSize 50000000, the cellular flag is set and the
        // download continues, so the panel never appears. When showCellMessage is false, the else
        // branch hides the panel.
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
        	// Small downloads continue over cellular without asking
        	if(mSizeInBytes < mLimitSize && showCellMessage) {
        		mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
        	} else {
        		mCellMessage.setVisibility(cellMessageVisibility);
        	}
        }

        // The bar animates with no known progress while idle, connecting or fetching the URL.
        mPB.setIndeterminate(indeterminate);
        // The button label and mStatePaused follow every state change.
        setButtonPausedState(paused);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen without calling super, so this activity is not
        // finished and the download UI stays in its task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void launchProvidedActivity(){
    }
    
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Once finished, every focus change clears notifications again.
        if(mDownloadFinished){
        	NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
            launchProvidedActivity();
        }
        super.onWindowFocusChanged(hasFocus);
    }

	/**
	 * Starts the downloader activity in a new task.
	 * 
	 * @param activity the activity used to start it
	 */
	public static void initiateDownload(Activity activity){
		// Parses nothing and loads no messages itself; it relies on static fields set by an
		// earlier call to startDownloadIfRequired or startDownload.
		Intent intent = new Intent(activity, LauncherDownloaderActivity.class); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	/**
	 * Returns false only when the file is already delivered. It returns true after starting the
	 * download activity, and also on an unknown key or missing fields, in which case nothing is
	 * started.
	 */
	public static boolean startDownloadIfRequired(Activity activity, Class<?> clazz, String propertiesFile){
		providedActivity = activity;
		providedActivityClass = clazz;
		try {
			// The whole asset is read at once, sized by available(), and decoded with the default
			// charset.
			InputStream is = activity.getAssets().open(propertiesFile);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String propertiesText = new String(buffer);
			
			String fields[] = propertiesText.split("\n");
			for(String tmpField : fields){

				// Carriage returns, tabs and spaces are stripped anywhere in the line, so "uri =
				// a/b.obb" becomes "uri=a/b.obb".
				tmpField = tmpField.replaceAll("[\r\t ]", "");
				String field[] = tmpField.split("=");
				// Lines without a value are skipped, e.g. "size=" splits to a single element.
				if(field.length < 2)
					continue;
				
				if(field[0].equals("uri")){
					mUri = field[1];
				} else if(field[0].equals("size")){
					mSizeInBytes = Long.valueOf(field[1]);
					// A non-positive size is only logged here; the check after the loop rejects
					// it.
					if(mSizeInBytes <= 0)
						Log.e("Launcher","Invalid value for size in " + propertiesFile + " : " + mSizeInBytes);
				} else if(field[0].equals("limitSize")){
					mLimitSize = Long.valueOf(field[1]);
					// A negative limitSize is logged but kept.
					if(mLimitSize < 0)
						Log.e("Launcher","Invalid value for limitSize in " + propertiesFile + " : " + mLimitSize);
				}
				else if(field[0].equals("roundSize")){
	    			// Only the exact text "true" turns rounding on.
	    			Helpers.sRoundSize = field[1].equals("true");
				} else {
					Log.e(LOG_TAG,"Unknown field in " + propertiesFile + " : " + field[0]);
					// Any unknown key aborts the whole parse with true, so no download starts.
					return true;
				}
			}

			// Both uri and a positive size are required.
			if(mSizeInBytes <= 0 || mUri.equals("")){
				Log.e("Launcher","Some fields are missing in " + propertiesFile);
				return true;
			}
			
			String tmpFileName[] = mUri.split("/");
			
			// The downloaded file's name is the uri's last path segment.
			mFileName = tmpFileName[tmpFileName.length-1];
			
			
			Log.e("Launcher"," uri=" + mUri + " size=" + mSizeInBytes);
           
			// Already present: return false without loading messages or starting the activity.
			if(expansionFilesDelivered(activity, mFileName, mSizeInBytes))
			{
				return false;
			}
			// Messages must be loaded before the activity reads Helpers.sMessages.
			Helpers.setLocalizedMessages(activity);
			Intent intent = new Intent(activity, LauncherDownloaderActivity.class); 
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			return true;
	        
		} catch (IOException e) {
			// A missing or unreadable asset is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses the asset the same way as startDownloadIfRequired but returns nothing. When parsing
	 * succeeds it always starts the activity and leaves the file check to onCreate.
	 */
	public static void startDownload(Activity activity, Class<?> clazz, String propertiesFile){
		providedActivity = activity;
		providedActivityClass = clazz;
		try {
			InputStream is = activity.getAssets().open(propertiesFile);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String propertiesText = new String(buffer);
			
			String fields[] = propertiesText.split("\n");
			for(String tmpField : fields){

				tmpField = tmpField.replaceAll("[\r\t ]", "");
				String field[] = tmpField.split("=");
				if(field.length < 2)
					continue;
				
				if(field[0].equals("uri")){
					mUri = field[1];
				} else if(field[0].equals("size")){
					mSizeInBytes = Long.valueOf(field[1]);
					if(mSizeInBytes <= 0)
						Log.e("Launcher","Invalid value for size in " + propertiesFile + " : " + mSizeInBytes);
				} else if(field[0].equals("limitSize")){
					mLimitSize = Long.valueOf(field[1]);
					if(mLimitSize < 0)
						Log.e("Launcher","Invalid value for limitSize in " + propertiesFile + " : " + mLimitSize);
				}
				else if(field[0].equals("roundSize")){
	    			Helpers.sRoundSize = field[1].equals("true");
				} else {
					Log.e(LOG_TAG,"Unknown field in " + propertiesFile + " : " + field[0]);
					// An unknown key stops here without starting anything.
					return ;
				}
			}

			String tmpFileName[] = mUri.split("/");
			
			// Unlike startDownloadIfRequired, the file name is taken before the fields are
			// validated.
			mFileName = tmpFileName[tmpFileName.length-1];
			
			if(mSizeInBytes <= 0 || mUri.equals(""))
			{
				Log.e("Launcher","Some fields are missing in " + propertiesFile);
				return ;
			}
			// Messages are loaded before the activity builds its UI from them.
			Helpers.setLocalizedMessages(activity);
			Intent intent = new Intent(activity, LauncherDownloaderActivity.class); 
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
	        
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}

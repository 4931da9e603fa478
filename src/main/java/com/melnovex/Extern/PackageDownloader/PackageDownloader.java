/*
 * An activity that fetches a data file into the app's folder on external storage, resuming a
 * partial copy when it can. On create it reads a location URL from a bundled asset. A button tap
 * reads, on a worker thread, the first line served at that location, which is the real file URL,
 * and hands it to a single DownloadFileAsync instance. That task shows a progress dialog, resumes
 * with an HTTP Range request when the partial file came from the same URL, and writes a length
 * marker once the read finishes. It then opens AppDelegate and closes this activity.
 */
package com.melnovex.Extern.PackageDownloader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melnovex.HdOv3.AppDelegate;
import com.melnovex.JNILib;
import com.melnovex.hiddenobjectresources.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;

public class PackageDownloader extends Activity
{
    /**
     * Built in onCreateDialog, updated by onProgressUpdate, and dismissed when the user cancels.
     */
    private ProgressDialog mProgressDialog;
    private Button startBtn;
    /**
     * The names below are appended to getFullFilePath: the download target, the marker written
     * after a finished read, and the asset that holds the location URL.
     */
    public static String needed_file_name   = "data.apk";
    public static String confirm_file_name  = "dcompleted";
    public static String location_file_name = "download_location.txt";
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * Set in onCreate from the asset's first line; it keeps its earlier value if the asset cannot
     * be read.
     */
    public static String xmlDownloadURL = "not_yet_initialized";
    
    /**
     * Only checks that the system reports an active network; it does not contact the server.
     */
    public boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
         return activeNetworkInfo != null;
    }
    
    /**
     * Ends in a slash so a file name can be appended directly, e.g. "<external
     * storage>/Android/data/<package>/data.apk".
     */
    static public String getFullFilePath()
    {
    	return Environment.getExternalStorageDirectory()+ "/Android/data/" + JNILib.getPackageName() + "/";
    }
    
    /**
     * Deletes depth first and returns true for a path that does not exist. Results for children
     * are not checked, but any child left behind makes the final delete of the folder return
     * false.
     */
    static public boolean deleteDirectory(File path) 
    {
        if(!path.exists()) return true;

        File[] files = path.listFiles();
        if( files != null )
        {
            for(int i=0; i<files.length; i++)
            {
                if(files[i].isDirectory())
                {
                    deleteDirectory(files[i]);
                }
                else
                {
                    files[i].delete();
                }
            }
        }

        return path.delete();
    }
    
    /**
     * Removes the data file, the dpath record and the completion marker together with their
     * folder.
     */
    static public boolean deleteFullPath()
    {
    	return deleteDirectory(new File(getFullFilePath()));
    }
    
    static public String getFullFilePathWithAppName()
    {
    	return getFullFilePath() + needed_file_name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // If the asset is missing, the IOException is swallowed and xmlDownloadURL keeps its
        // previous value.
        AssetManager am = getAssets();
        InputStream is;
		try {
			is = am.open(location_file_name);
			BufferedReader bf = new BufferedReader(new InputStreamReader(is));
	        xmlDownloadURL = bf.readLine().replaceAll("\\r|\\n","").trim();
	        bf.close();
	        is.close();
		} 
		catch (IOException e1) {} 
		
		// One task per activity, since an AsyncTask can execute only once; the click and cancel
		// handlers both use this instance.
		mDownloadFileAsync = new DownloadFileAsync();

        setContentView(R.layout.download2);
        
        startBtn = findViewById(R.id.button1);
        startBtn.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	startDownload();
            }
    	});   
    }
    
    private DownloadFileAsync mDownloadFileAsync;
    
    private void startDownload()
    {
    	if (!isNetworkAvailable())
    	{
    		Toast.makeText(this,
    				R.string.launcher_error_text_no_conn,
    				8000).show();
    	}
		else
		{
			// The location is read on a thread of its own, since Android refuses network reads on
			// the main thread; the download starts back on the main thread.
			new Thread(new Runnable() {
			public void run() {
			String urlStr = null;
	        try
	        {
	            // If the location URL fails to parse, the general catch below ends the thread with
	            // only a stack trace.
	            URL urldl = new URL(xmlDownloadURL);
	            BufferedReader in = null;
                try 
                {
                	in = new BufferedReader(new InputStreamReader(urldl.openStream()));
				} 
                catch (FileNotFoundException e) 
				{
					// The stream open throws FileNotFoundException when the location is not found;
					// the user is asked to try again on the UI thread and the thread ends.
					Log.w("URL", e.toString());
					runOnUiThread(new Runnable() {
					     public void run() {
					Toast.makeText(PackageDownloader.this.getApplicationContext(),
	    				R.string.launcher_error_text_try_again,
	    				8000).show();
					     }
					});
					return;
				}
	            try {
	                // Only the first line of the response is used as the download URL.
	                urlStr = in.readLine().replaceAll("\\r|\\n","").trim();
	            } finally {
	                in.close();
	            }
	            System.out.println(urlStr);
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	            return;
	        }
			System.out.println("\""+urlStr+"\"");
			final String url = urlStr;
			runOnUiThread(new Runnable() {
			     public void run() {
			    	// a second tap while the location was read finds the download already started
			    	if (mDownloadFileAsync.getStatus() == AsyncTask.Status.PENDING)
			    		mDownloadFileAsync.execute(url);
			     }
			});
			}
			}).start();
		}
    }
    
    /**
     * Called through showDialog from onPreExecute. Cancelling the dialog asks the task to stop
     * without interrupting it, and also closes the activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        switch (id) 
        {
            case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getString(R.string.launcher_progress_text));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						System.out.println("onCancel");
						// The read loop notices this at its next chunk. A cancelled AsyncTask
						// skips onPostExecute, so AppDelegate is not opened.
						mDownloadFileAsync.cancel(false);
						mProgressDialog.dismiss();
						finish();
					}
				});
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }
    
    //usually, subclasses of AsyncTask are declared inside the activity class.
    //that way, you can easily modify the UI thread from here
    class DownloadFileAsync extends AsyncTask<String, String, String> 
    {
        /**
         * Runs on the UI thread before doInBackground, so the dialog exists before any progress
         * arrives.
         */
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
       }

        /**
         * Always returns null; failures are reported by toast only, and onPostExecute still runs
         * afterward.
         */
        @Override
        protected String doInBackground(String... aurl) 
        {
            try {
                URL url = new URL(aurl[0]);
                
                File _file = new File(getFullFilePath());
                if(!_file.exists())
                {
                	_file.mkdirs();
                }
                
                File data_file = new File(_file, needed_file_name);
                // dpath records which URL the partial data came from, so a resume happens only for
                // the same URL.
                File dpath = new File(_file, "dpath");
                // Example: if data.apk exists and dpath names a different URL, both are deleted
                // and the download starts over. If data.apk exists without dpath, its source is
                // unknown, so it is deleted.
                if(data_file.exists())
                {
                	if(dpath.exists())
                	{
                		BufferedReader in = new BufferedReader(new FileReader(dpath));
                        String line=in.readLine();
                        in.close();
                        line = line.replaceAll("\\r|\\n","").trim();
                		if(!line.equals(aurl[0]))
                		{
                			data_file.delete();
                			dpath.delete();
                		}
                	}
                	else
                	{
                		data_file.delete();
                	}
                }
                if(!dpath.exists())
                {
                	dpath.createNewFile();
                }

                // The URL is recorded before any bytes arrive, so an interrupted download can
                // later be matched to it.
                OutputStream dpathoupt = new FileOutputStream(dpath);
                dpathoupt.write(aurl[0].getBytes());
                dpathoupt.flush();
                dpathoupt.close();
                
                // Bytes already on disk; they count toward progress and the final length.
                long file_start = 0;

                URLConnection conexion = url.openConnection();
                OutputStream output;
                
                if(data_file.exists())
                {
                	// Asks for the rest of the file; e.g. 4096 bytes on disk sends "bytes=4096-".
                	conexion.setRequestProperty("Range", "bytes=" +
                			data_file.length() + "-"
                    );
					// Only a partial answer (206) holds the rest of the file; any other is the whole file.
					if(((HttpURLConnection) conexion).getResponseCode() == HttpURLConnection.HTTP_PARTIAL)
					{
						// Appends after the bytes already on disk.
						output = new FileOutputStream(data_file, true);
						file_start = data_file.length();
					}
					else
					{
						// The server sent the whole file, so the old bytes are overwritten from
						// the start.
						output = new FileOutputStream(data_file);
					}
                }
                else
                {
            		output = new FileOutputStream(data_file);
                }
                
                InputStream input;
                try {
					// When the file is not found, the opened output is closed, a toast is shown,
					// and null is returned.
					input = new BufferedInputStream(conexion.getInputStream());
				} 
                catch (FileNotFoundException e) 
				{
					Log.w("URL", e.toString());
					output.close();
					runOnUiThread(new Runnable() {
					     public void run() {
					    	Toast toast = Toast.makeText(PackageDownloader.this.getApplicationContext(),
				    				R.string.launcher_error_text_try_again,
				    				8000);
				    		toast.show();
					     }
					});
					return null;
				}
                
                // -1 when the server gives no length, as in chunked answers
                int contentLength = conexion.getContentLength();
                // Full size: the remaining length plus the bytes on disk, held as an int. Example:
                // 4096 on disk and 10000 remaining gives 14096; after one 1024-byte chunk, total
                // is 5120 and progress is 5120*100/14096 = 36.
                int lenghtOfFile = (int) (contentLength + file_start);
                conexion.connect();

                // Reads 1 KB at a time; cancellation is checked once per chunk.
                byte data[] = new byte[1024];

                long total = file_start;
                int count;
                try {
                    while ((count = input.read(data)) != -1) 
                    {
                    	// Breaks before writing, so the chunk just read is dropped and no marker
                    	// is written.
                    	if(isCancelled())
                    	{
                    		break;
                    	}
                        total += count;
                        //publishing the progress....
                        if (contentLength > 0)
                            publishProgress(""+(int)((total*100)/lenghtOfFile));
                        output.write(data, 0, count);
                    }
                    if(!isCancelled())
                    {
                        // With an unknown length, the marker gets the bytes actually counted,
                        // including any resumed part.
                        if (contentLength < 0)
                            lenghtOfFile = (int) total;
                        File completed = new File(_file, confirm_file_name);
                        OutputStream oupt = new FileOutputStream(completed);
                        // Four big-endian bytes, the ByteBuffer default; e.g. 14096 is written as
                        // 00 00 37 10.
                        oupt.write(ByteBuffer.allocate(4).putInt(lenghtOfFile).array());
                        oupt.flush();
                        oupt.close();
                    }
                    output.flush();
                } finally {
                    // Both streams are closed even when a write fails; the outer catch then shows
                    // the toast.
                    output.close();
                    input.close();
                }
            } catch (Exception e) {
            	// Any other failure, such as a bad URL or an I/O error, lands here.
            	e.printStackTrace();
            	runOnUiThread(new Runnable() {
				     public void run() {
				    	Toast toast = Toast.makeText(PackageDownloader.this.getApplicationContext(),
			    				R.string.launcher_error_text_try_again,
			    				8000);
			    		toast.show();
				     }
				});
            }
            return null;

        }
        protected void onProgressUpdate(String... progress) 
         {
             // Runs on the UI thread; the string holds a whole-number percent.
             mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * Runs after doInBackground returns, whether it succeeded or failed. removeDialog discards
         * the dialog so a later showDialog builds a fresh one.
         */
        @Override
        protected void onPostExecute(String unused) 
        {
            removeDialog(DIALOG_DOWNLOAD_PROGRESS);
            System.out.println("have dismissed dialog");
            Intent it = new Intent();
            it.setClass(PackageDownloader.this.getBaseContext(), com.melnovex.HdOv3.AppDelegate.class);
            PackageDownloader.this.startActivity(it); 
            PackageDownloader.this.finish();
        }
    }
}

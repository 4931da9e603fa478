/*
 * Runs on the GL thread and drives the native game. The first surface change loads the world, and
 * later changes pass the new size along. Each frame first drains touch events queued by
 * AppRendererView under its shared lock, then updates tilt and renders. HTTP responses are passed
 * straight through to native code.
 */
package com.melnovex.HdOv3;

import android.opengl.GLSurfaceView;

import com.melnovex.HttpHandlerRequest;
import com.melnovex.JNILib;
import com.melnovex.MotionEventEx;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class AppRenderer implements GLSurfaceView.Renderer, HttpHandlerRequest {
	private AppRendererView mRendererView;
	   
	public AppRenderer(AppRendererView view) {
		mRendererView = view; 
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {	
	}

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (JNILib.world_paused == 1) {return;}
        
	    // always hand landscape dimensions to the native side
	    if (height > width) {
	        // For example, 1080x1920 becomes 1920x1080.
	        int tmp = width;
	        width = height;
	        height = tmp;
	    }

	    if (JNILib.world_loaded == 0)
	    {
	        // A return of 0 means the load succeeded. Any other value leaves world_loaded at 0, so
	        // the next surface change tries the load again.
	        if (JNILib.LoadWorld(width, height, JNILib.diagonal_inch, JNILib.multitouch, JNILib.accelerometer,
	                JNILib.apkFilePath, JNILib.asset_manager, JNILib.opengl_es_2) == 0)
	        {
	            JNILib.world_loaded = 1;
	        }
	    }
	    else
	    {
	    	JNILib.OnSurfaceChanged(width, height);
	    }
    }
    

    @Override
    public void onDrawFrame(GL10 gl) {
        if (JNILib.world_loaded != 1) { return;}
        if (JNILib.world_paused == 1) { return;}

        // tryLock keeps the GL thread from waiting on the UI thread. If onTouchEvent holds the
        // lock, the queued touches are handled on the next frame.
        if (mRendererView.mLock.tryLock()) {
        while (!JNILib.motion_touch_list.isEmpty()) 
        {
            MotionEventEx motion = JNILib.motion_touch_list.remove(0);
            JNILib.IncomingOSMessage(
                    motion.event, motion.x, motion.y, motion.index, motion.count);
        }
        mRendererView.mLock.unlock();
        }
        
        if (JNILib.accelerometer)
        	JNILib.SetTiltEx();
        
        if (JNILib.RenderWorld()!=0) {
            // the call returned non zero, exit
            System.exit(0);
        }
    }
    
    @Override
    public void HttpHandleResponse(boolean success, String content, long function, long params)
    {
    	// This renderer is registered as JNILib.HTTP_HANDLER, so responses are forwarded here with
    	// function and params returned unchanged.
    	JNILib.HttpHandleResponse(success, content, function, params);
    }
}

/*
 * A GLSurfaceView that owns the renderer and collects input for native code. Touches are queued on
 * the UI thread under mLock, which AppRenderer also takes to drain the queue. Unknown and back
 * keys are sent to the GL thread, and the soft keyboard is shown or hidden on request from native
 * code.
 */
package com.melnovex.HdOv3;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.melnovex.JNILib;
import com.melnovex.SoftKeyboardHandler;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class AppRendererView extends GLSurfaceView implements SoftKeyboardHandler {
	/**
	 * Shared with AppRenderer.onDrawFrame to guard JNILib.motion_touch_list between the UI and GL
	 * threads.
	 */
	public Lock mLock = new ReentrantLock();
	private AppRenderer mRenderer;
	   
	public AppRendererView(Context contex,boolean supportsEs2 ) {
		super(contex);
		if( supportsEs2) {
			JNILib.opengl_es_2 = true;
			// This must come before setRenderer, which GLSurfaceView requires before it starts its
			// GL thread.
			setEGLContextClientVersion(2);
		}   
		
		JNILib.KEYBORAD_HANDLER = this;
		mRenderer = new AppRenderer(this);	
		JNILib.HTTP_HANDLER = mRenderer;
		setRenderer(mRenderer);   
		// The view needs focus to receive the key events handled in onKeyDown.
		this.setFocusableInTouchMode(true);   
		this.setFocusable(true);
		this.requestFocus();
	}
	
	public void onUpdatesurface(){
	}
	
	public void onShowKeyboard(Window window) {	
		InputMethodManager mgr = (InputMethodManager) AppDelegate.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is explicitly hidden through onHideKeyboard.
		mgr.showSoftInput(this,InputMethodManager.SHOW_FORCED);
	}
	
	public void onHideKeyboard(Window window) {
		InputMethodManager mgr = (InputMethodManager) AppDelegate.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		int eventKeyCode = event.getKeyCode();
		// unknown and back keys are handed to the native side on the GL thread
		if (eventKeyCode==KeyEvent.KEYCODE_UNKNOWN ||
				eventKeyCode==KeyEvent.KEYCODE_BACK)
		{
			queueEvent(new Runnable() { public void run() { JNILib.queueKeyEvent(keyCode, event); } });        	        
			// Returning true consumes the back key, so the activity does not run its default back
			// handling.
			return true;
		} 
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Blocks until the GL thread has finished draining the queue, so no event is added
        // mid-drain.
        mLock.lock();
        JNILib.queueMotionEvent(event);
        mLock.unlock();

        return true;
    }  
	
}

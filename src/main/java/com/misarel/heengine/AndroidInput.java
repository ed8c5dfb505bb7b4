/*
 * Forwards Android touch events to the native engine through NativeAPI.PushTouchEvent, but only
 * while the shared flag is on. Actions map to type 1 for down, 2 for move, 3 for up and 4 for
 * cancel. Down, up and cancel send just the pointer at the action index, while a move sends every
 * pointer.
 */
package com.misarel.heengine;

import android.view.MotionEvent;

import com.misarel.tsumtsum.heengine.NativeAPI;

public class AndroidInput {

	/**
	 * volatile, so a change made on one thread is seen by the thread delivering touch events.
	 */
	static volatile boolean mUseAndroidInput = false;
	
	public static boolean getUseAndroidInput() {
		return mUseAndroidInput;
	}
	public static void setUseAndroidInput(boolean useAndroidInput) {
		mUseAndroidInput = useAndroidInput;
	}
	

	public static void onTouchEvent(MotionEvent event) {
		if(!mUseAndroidInput) {
			return;
		}
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			PushEvent(1, event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			PushEvent(3, event);
			break;
		case MotionEvent.ACTION_MOVE:
			PushEventsWithHistory(2, event);
			break;
		case MotionEvent.ACTION_CANCEL:
			PushEvent(4, event);
		default:
			break;
		}
	}

	public static void PushEvent(int type, MotionEvent event) {
		long time = event.getEventTime();
		int pointerIndex = event.getActionIndex();
		// The int casts cut coordinates to whole pixels; pressure is passed as is.
		NativeAPI.PushTouchEvent(event.getPointerId(pointerIndex), type,
				(int)event.getX(pointerIndex), (int)event.getY(pointerIndex), time, 
				event.getPressure(pointerIndex));
	}
	
	/**
	 * A move event can batch older samples. Each is sent with its own timestamp, oldest first,
	 * before the current positions, so the engine sees the whole path. Example: 3 history samples
	 * and 2 pointers give 8 calls.
	 */
	public static void PushEventsWithHistory(int type, MotionEvent event) {
		int historySize = event.getHistorySize();
		int nPointers = event.getPointerCount();
		long time;
		for(int h = 0; h < historySize; h++) {
			time = event.getHistoricalEventTime(h);
			for(int p = 0; p < nPointers; p++) {
				NativeAPI.PushTouchEvent(event.getPointerId(p), type, 
						(int)event.getHistoricalX(p,h), (int)event.getHistoricalY(p,h), time, 
						event.getHistoricalPressure(p,h));
			}
		}
		// 推送当前帧各触点的位置
		time = event.getEventTime();
		for(int p = 0; p < nPointers; p++) {
			NativeAPI.PushTouchEvent(event.getPointerId(p), type, 
					(int)event.getX(p), (int)event.getY(p), time, 
					event.getPressure(p));
		}
	}
}

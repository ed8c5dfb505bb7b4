package com.misarel.tsumtsum;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.misarel.tsumtsum.heengine.NativeAPI;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Touches go from the game screen through AndroidInput into the engine (the JNI stand-in prints each one). */
@RunWith(RobolectricTestRunner.class)
public class TouchInputTest {
    @Rule public GameRun game = new GameRun();

    @After
    public void inputOff() {
        com.misarel.heengine.AndroidInput.setUseAndroidInput(false);
        com.misarel.tsumtsum.heengine.AndroidInput.setUseAndroidInput(false);
    }

    /** The engine answers each pushed touch with the number it has taken; this probe is one of them. */
    private static int engineTaken() {
        return NativeAPI.PushTouchEvent(9, 4, 0, 0, 0, 0f);
    }

    private static MotionEvent moveWithHistory(int samples) {
        MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 200, 0);
        for (int i = 1; i <= samples; i++) move.addBatch(10 + i * 10, 100 + i * 10, 200 + i * 10, 1f, 1f, 0);
        return move;
    }

    @Test
    public void touchesOnTheGameScreenReachTheEngineWhileAndroidInputIsOn() throws Exception {
        GameActivity activity = game.launch(); // its start hands the engine its context, loading the engine
        int start = engineTaken();
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        assertEquals("input off: nothing forwarded", start + 1, engineTaken());

        com.misarel.heengine.AndroidInput.setUseAndroidInput(true);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        activity.dispatchTouchEvent(moveWithHistory(2)); // both older samples, then the current one
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 130, 230, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_HOVER_MOVE, 130, 230, 0));
        assertEquals(start + 1 + 1 + 3 + 1 + 1, engineTaken());
    }

    @Test
    public void engineInputSendsOnlyTheNewestHistoricalMoveSample() throws Exception {
        game.launch();
        com.misarel.tsumtsum.heengine.AndroidInput.setUseAndroidInput(true);
        int start = engineTaken();
        com.misarel.tsumtsum.heengine.AndroidInput.onTouchEvent(moveWithHistory(2));
        com.misarel.tsumtsum.heengine.AndroidInput.onTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals(start + 2 + 1 + 1, engineTaken());
    }
}

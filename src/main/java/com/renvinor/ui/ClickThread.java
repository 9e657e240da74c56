/*
 * Classifies one touch gesture at a time on a background thread started by the constructor. The
 * caller runs init when a gesture starts, then feeds pointer down, move and up events. These
 * update positions, summed travel and a state, set gestureAborted to end the wait, and set
 * gestureConfirmed to choose between the two outcomes of the current state. The run loop checks
 * the deadline for the current state until gestureAborted is set. It then makes at most one
 * TouchHandler call, chosen by state and confirmed flag, and clears running so the thread idles
 * until the next init.
 */
package com.renvinor.ui;

import com.renvinor.touchhandlers.TouchHandler;

/**
 * State machine for touch screen single, double click, long click, pinch zoom
 * and two finger click.
 * 
 */
public class ClickThread extends Thread {
    /**
     * Every gesture starts as MAYBE_LONG_CLICK. It moves to MAYBE_DOUBLE_CLICK when the first
     * finger lifts and to MAYBE_DUAL_CLICK when a second finger lands; the state held when the
     * wait ends picks which callbacks are possible.
     */
    private static final int MAYBE_LONG_CLICK = 1;
    private static final int MAYBE_DOUBLE_CLICK = 2;
    private static final int MAYBE_DUAL_CLICK = 3;

    /**
     * Waits are in milliseconds and every deadline is measured from init, so the long click and
     * double click windows both close 400 ms after the first touch.
     */
    private static final long LONG_CLICK_WAIT_TIME = 400;
    private static final long DOUBLE_CLICK_WAIT_TIME = 400;
    private static final long DUAL_POINTER_WAIT_TIME = 100;
    private static final long DUAL_CLICK_WAIT_TIME = 300;
    /**
     * Travel is the sum of absolute x and y steps. For example, moving from (0,0) to (5,8) adds
     * 13, which reaches MAX_CLICK_DELTA and turns a click into a drag.
     */
    private static final float MAX_CLICK_DELTA = 12.0f;
    private static final float PINCHZOOM_THRESHOLD = 15.0f;
    
    private long longClickDeadline;
    private long doubleClickDeadline;
    private long pointer2Deadline;
    private long dualClickDeadline;

    private int gestureState;
    private int pointerCount;

    private float pointer1X;
    private float pointer1Y;
    private float pointer1Travel;
    private float pointer2X;
    private float pointer2Y;
    private float pointer2Travel;

    /**
     * These flags are written by the caller's thread and read by this thread; the other fields are
     * shared without volatile.
     */
    private volatile boolean gestureAborted;
    private volatile boolean gestureConfirmed;
    private volatile boolean running;

    private TouchHandler touchHandler;

    /**
     * The thread starts at once but only yields, because running stays false until init is called.
     */
    public ClickThread() {
        super("ClickThread");
        setPriority(Thread.MIN_PRIORITY);
        start();
    }

    public void setTouchHandler(TouchHandler touchHandler) {
        this.touchHandler = touchHandler;
    }

    public void init() {
        longClickDeadline = System.currentTimeMillis() + LONG_CLICK_WAIT_TIME;
        doubleClickDeadline = System.currentTimeMillis() + DOUBLE_CLICK_WAIT_TIME;
        pointer2Deadline = System.currentTimeMillis() + DUAL_POINTER_WAIT_TIME;
        // A second finger must land within 100 ms to count toward a dual click, and the dual click
        // must finish by 400 ms after init.
        dualClickDeadline = pointer2Deadline + DUAL_CLICK_WAIT_TIME;
        gestureState = MAYBE_LONG_CLICK;
        pointerCount = 0;
        pointer1Travel = 0.0f;
        pointer2Travel = 0.0f;
        gestureAborted = false;
        gestureConfirmed = false;
        // running is written last, so once the run loop sees it true it also sees the cleared
        // flags; otherwise a stale gestureAborted would repeat the previous gesture's callback.
        running = true;
    }

    public boolean isRunning() {
        return running;
    }

    public void pointer1Down(float x, float y) {
        pointerCount++;
        pointer1X = x;
        pointer1Y = y;
        
        // A second touch before the double click deadline ends the wait unconfirmed, which run
        // reports as doubleClick.
        if (gestureState == MAYBE_DOUBLE_CLICK) {
            gestureAborted = true;
        }
    }

    public void pointer1Moved(float x, float y) {
        if (gestureAborted) {
            return;
        }
        pointer1Travel += Math.abs(x - pointer1X);
        pointer1Travel += Math.abs(y - pointer1Y);
        pointer1X = x;
        pointer1Y = y;
        
        if (gestureState == MAYBE_LONG_CLICK) {
            if (pointer1Travel >= MAX_CLICK_DELTA) {
                gestureAborted = true;
                gestureConfirmed = true;
            }
        } else if (gestureState == MAYBE_DUAL_CLICK && pointer1Travel >= PINCHZOOM_THRESHOLD && pointerCount == 2) {
            gestureAborted = true;
            gestureConfirmed = true;
        }
    }

    public void pointer1Up() {
        pointerCount--;
        
        // Lifting before the long click deadline keeps the gesture open as a possible double
        // click.
        if (gestureState == MAYBE_LONG_CLICK) {
            gestureState = MAYBE_DOUBLE_CLICK;
        } else if (gestureState == MAYBE_DUAL_CLICK) {
            // If every finger lifts, the wait ends unconfirmed and run calls dualClick. If one
            // finger remains, its position is copied so that a later singlePointer reports that
            // finger.
            if (pointerCount == 0) {
                gestureAborted = true;
            } else if (pointerCount == 1) {
                pointer1X = pointer2X;
                pointer1Y = pointer2Y;
            }
        }
    }

    public void pointer2Down(float x, float y) {
        // The count changes even after an abort, so it stays balanced with pointer2Up.
        pointerCount++;
        
        if (gestureAborted) {
            return;
        }
        
        pointer2X = x;
        pointer2Y = y;
        gestureState = MAYBE_DUAL_CLICK;
        // A second finger arriving after 100 ms skips the dual click and is confirmed at once as a
        // two-finger drag or pinch.
        if (System.currentTimeMillis() > pointer2Deadline) {
            gestureAborted = true;
            gestureConfirmed = true;
        }
    }

    public void pointer2Moved(float x, float y) {
        if (gestureAborted) {
            return;
        }
        
        pointer2Travel += Math.abs(x - pointer2X);
        pointer2Travel += Math.abs(y - pointer2Y);
        pointer2X = x;
        pointer2Y = y;
        if (gestureState == MAYBE_DUAL_CLICK && pointer2Travel >= PINCHZOOM_THRESHOLD && pointerCount == 2) {
            gestureAborted = true;
            gestureConfirmed = true;
        }
    }

    public void pointer2Up() {
        pointerCount--;
    }

    @Override
    public void run() {
        // The loop yields instead of sleeping, and between gestures it spins until init sets
        // running.
        for (;;) {
            if (!running) {
                Thread.yield();
                continue;
            }
            while (!gestureAborted) {
                long now = System.currentTimeMillis();
                switch (gestureState) {
                case MAYBE_LONG_CLICK:
                    if (now >= longClickDeadline) {
                        gestureAborted = true;
                    }
                    break;
                case MAYBE_DOUBLE_CLICK:
                    if (now >= doubleClickDeadline) {
                        gestureAborted = true;
                        gestureConfirmed = true;
                    }
                    break;
                case MAYBE_DUAL_CLICK:
                    if (now >= dualClickDeadline) {
                        gestureAborted = true;
                        gestureConfirmed = true;
                    }
                    break;
                default:
                }
                Thread.yield();
            }
            
            // Callbacks run on this thread. touchHandler must be set before the first gesture
            // ends, because it is used without a null check.
            switch (gestureState) {
            case MAYBE_LONG_CLICK:
                if (gestureConfirmed) {
                    touchHandler.singlePointer(pointer1X, pointer1Y);
                    running = false;
                } else {
                    touchHandler.longClick(pointer1X, pointer1Y);
                    running = false;
                }
                break;
            case MAYBE_DOUBLE_CLICK:
                if (gestureConfirmed) {
                    touchHandler.click(pointer1X, pointer1Y);
                    running = false;
                } else {
                    touchHandler.doubleClick(pointer1X, pointer1Y);
                    running = false;
                }
                break;
            case MAYBE_DUAL_CLICK:
                if (gestureConfirmed) {
                    // A confirmed dual gesture with no fingers left down makes no call.
                    if (pointerCount == 1) {
                        touchHandler.singlePointer(pointer1X, pointer1Y);
                    } else if (pointerCount >= 2) {
                        touchHandler.dualPointer(pointer1X, pointer1Y, pointer2X, pointer2Y);
                    }
                    running = false;
                } else {
                    touchHandler.dualClick();
                    running = false;
                }
                break;
            default:
            }
        }
    }
}

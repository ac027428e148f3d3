/*
 * Tracks one long-press gesture as a small state machine over type. The caller reports that a long
 * press fired through onLongPressTriggered, which records the press point and enters LONG_TOUCH;
 * later events of the same gesture go through onTouchEvent. Moving farther than MOVEMENT_TOLERANCE
 * from that point turns the gesture into LONG_DRAG. Lifting the finger reports completion of
 * whichever state is active and returns to NONE, while a cancel returns to NONE silently. The
 * return value of each listener callback becomes the handled flag returned to the caller.
 */
package com.peldevo.dlreader;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.peldevo.dlreader.jni.RMLog;

/**
 * A class to detect long touches and long drags on a view.
 */
public class LongTouchDetector
{
    private static final String TAG = "DL Reader [LongTouchDetector]";

    private enum LongTouchType
    {
        NONE,
        LONG_TOUCH,
        LONG_DRAG
    }

    /**
     * Straight-line distance in MotionEvent coordinates, compared strictly; a move of (6, 8) has
     * length 10 and stays a long touch, while (6, 9) is about 10.8 and becomes a drag.
     */
    public static final int MOVEMENT_TOLERANCE = 10; // Allow minor inputs

    private OnLongTouchListener listener;
    private LongTouchType type;
    /**
     * Set only in onLongPressTriggered, the only place LONG_TOUCH is entered, so the move branch
     * never reads it while it is null.
     */
    private PointF downLocation;

    public interface OnLongTouchListener
    {
        boolean onLongTouchStarted(final MotionEvent event);

        boolean onLongTouchCompleted(final MotionEvent event);

        boolean onLongDragMoved(final MotionEvent event);

        boolean onLongDragCompleted(final MotionEvent event);
    }

    /**
     * The listener may be null. onLongPressTriggered() and onTouchEvent() check for null before
     * each callback.
     */
    public LongTouchDetector(final Context ctx, final OnLongTouchListener listener)
    {
        this.listener = listener;
        this.type = LongTouchType.NONE;
    }

    public boolean onLongPressTriggered(MotionEvent event)
    {
        // Until this is called, type stays NONE and onTouchEvent returns false for every event.
        type = LongTouchType.LONG_TOUCH;
        downLocation = new PointF(event.getX(), event.getY());
        return (listener != null) && listener.onLongTouchStarted(event);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        boolean hasHandledEvent = false;

        int action = event.getActionMasked();

        switch(action)
        {
            case MotionEvent.ACTION_UP:
            {

                // Each completed state is reset to NONE before its callback runs, so the next
                // gesture starts clean even if the callback throws.
                switch(type)
                {
                    case LONG_TOUCH:
                    {
                        RMLog.d(TAG, "Long touch event detected!");
                        type = LongTouchType.NONE;
                        if(listener != null)
                        {
                            hasHandledEvent = listener.onLongTouchCompleted(event);
                        }
                        break;
                    }

                    case LONG_DRAG:
                    {
                        RMLog.d(TAG, "Long drag completed event detected!");
                        type = LongTouchType.NONE;
                        if(listener != null)
                        {
                            hasHandledEvent = listener.onLongDragCompleted(event);
                        }
                        break;
                    }

                default:
                    // No local event handling
                    break;
                }
                break;
            }

            // If the user cancels the event, reset the touch type.
            case MotionEvent.ACTION_CANCEL:
            {
                // No listener callback here, so a cancelled gesture gets neither completion
                // notification.
                type = LongTouchType.NONE;
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                switch(type)
                {
                    case LONG_TOUCH:
                    {
                        PointF currentLocation = new PointF(event.getX(), event.getY());
                        PointF startDistance = new PointF(currentLocation.x - downLocation.x,
                                                          currentLocation.y - downLocation.y);

                        // The first move past the tolerance switches to LONG_DRAG and is itself
                        // reported as a drag move; smaller moves return false.
                        if (startDistance.length() > MOVEMENT_TOLERANCE)
                        {
                            type = LongTouchType.LONG_DRAG;
                            RMLog.d(TAG, "Long drag movement event detected!");
                            if(listener != null)
                            {
                                hasHandledEvent = listener.onLongDragMoved(event);
                            }
                        }

                        break;
                    }
                    case LONG_DRAG:
                    {
                        RMLog.d(TAG, "Long drag movement event detected!");
                        if(listener != null)
                        {
                            hasHandledEvent = listener.onLongDragMoved(event);
                        }

                        break;
                    }

                    default:
                        // No local event handling
                        break;
                }
                break;
            }

            default:
                // No local event handling
                break;
        }
        // False whenever the listener is null, type is NONE, or the action is a cancel or any
        // action other than up or move.
        return hasHandledEvent;
    }
}

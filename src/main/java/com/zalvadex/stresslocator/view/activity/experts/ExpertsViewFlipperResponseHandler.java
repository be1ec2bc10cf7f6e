/*
 * Makes two ViewFlippers, the graph pages and the result pages, respond to horizontal flings by
 * flipping with slide animations. Touch events go from each flipper's touch listener to a
 * GestureDetector backed by a MotionDetector for that flipper. After every accepted fling, the
 * MotionDetector tells the exercise controller whether the exercise panel is now the page on show.
 * demonstrateGraphSwipe and demonstrateResultSwipe flip a page from code, with no touch and no
 * controller call.
 */
package com.zalvadex.stresslocator.view.activity.experts;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.activity.common.IExerciseController;

public class ExpertsViewFlipperResponseHandler
{
    // Handles flip animations and motion detection
    private GestureDetector gestureDetectorGraph = null, gestureDetectorResult = null;
    private MotionDetector graph = null, result = null;
    private IExerciseController exerciseController = null;
    private Activity activity;

    public ExpertsViewFlipperResponseHandler(Activity activity, IExerciseController exerciseController)
	{
		this.exerciseController = exerciseController;
        this.activity = activity;
        View graphFlipper = activity.findViewById(R.id.graphFlipper);
        // Without the graph flipper in the layout the handler stays inert: no detectors or
        // listeners are set, and both demonstrate methods skip because graph and result stay null.
        if (graphFlipper == null) {
            return;
        }
        graph = new MotionDetector(graphFlipper);
        result = new MotionDetector(activity.findViewById(R.id.resultFlipper1));
        gestureDetectorGraph = new GestureDetector(activity, graph);
        gestureDetectorResult = new GestureDetector(activity, result);

        // Returning true claims the whole gesture, so the detector also gets the move and up
        // events it needs to recognise a fling, even though onDown returns false.
        graphFlipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetectorGraph != null) {
                    gestureDetectorGraph.onTouchEvent(event);
                    return true;
                }
                return false;
            }
        });
        activity.findViewById(R.id.resultFlipper1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetectorResult != null) {
                    gestureDetectorResult.onTouchEvent(event);
                    return true;
                }
                return false;
            }
        });
    }

	public void demonstrateGraphSwipe()
	{
		if(graph!=null) graph.onSwipeRight();
	}

	public void demonstrateResultSwipe()
	{
		if (result!=null) result.onSwipeRight();
	}

    public class MotionDetector implements GestureDetector.OnGestureListener
	{
        private ViewFlipper vf; // animations source
        /**
         * Both limits are compared with raw MotionEvent distances in pixels and GestureDetector
         * velocity in pixels per second.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;


        public MotionDetector(View v)
		{
            vf = (ViewFlipper) v;
        }

        @Override
        public boolean onDown(MotionEvent e)
		{
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{  // detecting swipe
            try
			{
                // For example, a drag from x=100, y=200 to x=260, y=230 at 400 px/s gives diffX
                // 160 and diffY 30. It counts as horizontal, passes both limits and, being
                // positive, flips right. A 90 px drag is ignored.
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY))
				{   // mostly horizontal movement
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
					{   // long and fast enough
                        if (diffX > 0)
						{
                            onSwipeRight();
                        }
						else
						{
                            onSwipeLeft();
                        }
						// Runs after every accepted flip in either direction, so the controller
						// learns when the exercise panel becomes, or stops being, the page on
						// show.
						checkExerciseVisibility();
						Log.d("STLOC-MOTION","current :"+vf.getDisplayedChild());
                    }
                }
            } catch (Exception exception)
			{
                exception.printStackTrace();
            }
            // Returns false in every case, including after a flip.
            return false;
        }

		private void checkExerciseVisibility()
		{
			// In a flipper that lacks the exercise panel, indexOfChild gives -1, which never
			// equals the displayed index, so the exercise is switched off.
			if(vf.getDisplayedChild() == vf.indexOfChild(activity.findViewById(R.id.experts_panel_exercise)))
				exerciseController.setExerciseOnline(true);
			else exerciseController.setExerciseOnline(false);
		}

        /**
         * A finger moving right advances to the next page, which slides in from the left while the
         * old page leaves to the right. The animations are set before showNext so that this
         * transition uses them.
         */
        public void onSwipeRight()
		{
            vf.setInAnimation(inFromLeftAnimation());
            vf.setOutAnimation(outToRightAnimation());
            vf.showNext();
			vf.setAnimateFirstView(true);
        }

        /**
         * The mirror of onSwipeRight: it goes to the previous page, which enters from the right
         * while the old page exits to the left.
         */
        public void onSwipeLeft()
		{
            vf.setInAnimation(inFromRightAnimation());
            vf.setOutAnimation(outToLeftAnimation());
            vf.showPrevious();
			vf.setAnimateFirstView(true);
        }

        @Override
        public void onLongPress(MotionEvent e)
		{
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY)
		{
            return false;

        }

        @Override
        public void onShowPress(MotionEvent e)
		{
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
		{
            return false;
        }

        public Animation inFromRightAnimation()
		{

            // Each animation moves only along X, in units of the parent's width. Here 1.0 is one
            // full width, so the page starts just off the right edge and ends in place over 350
            // ms, speeding up as it goes.
            Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            inFromRight.setDuration(350);
            inFromRight.setInterpolator(new AccelerateInterpolator());
            return inFromRight;
        }

        public Animation outToLeftAnimation()
		{
            Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            outtoLeft.setDuration(350);
            outtoLeft.setInterpolator(new AccelerateInterpolator());
            return outtoLeft;
        }

        public Animation inFromLeftAnimation()
		{
            Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            inFromLeft.setDuration(350);
            inFromLeft.setInterpolator(new AccelerateInterpolator());
            return inFromLeft;
        }

        public Animation outToRightAnimation()
		{
            Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            outtoRight.setDuration(350);
            outtoRight.setInterpolator(new AccelerateInterpolator());
            return outtoRight;

        }
    }
}

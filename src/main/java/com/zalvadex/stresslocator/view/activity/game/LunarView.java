package com.zalvadex.stresslocator.view.activity.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

/**
 * Rocket view of the game. A drawing thread paints the sky, the ground, the moon as the target and
 * the rocket at the height set by setPosition (0 on the ground, 100 at the moon). The phase comes
 * from the game: 0 waiting on the pad, 1 flying (with a flame), 2 arrived. Texts set on the thread
 * go to the TextView registered with setTextView.
 */
public class LunarView extends SurfaceView implements SurfaceHolder.Callback {
    public static final int PHASE_READY = 0;
    public static final int PHASE_FLYING = 1;
    public static final int PHASE_ARRIVED = 2;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private TextView textView = null;
    private LunarThread thread = null;

    // Game state, kept here so a thread made for a new surface draws the same picture.
    private volatile int position = 0;
    private volatile int phase = PHASE_READY;
    private volatile int time = 0;

    public LunarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void createThread() {
        thread = new LunarThread(getHolder());
    }

    public LunarThread getThread() {
        return thread;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A thread can run only once, so a surface made again gets a fresh one.
        if (thread == null || thread.getState() != Thread.State.NEW) {
            createThread();
        }
        thread.setRunning(true);
        thread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        thread.setRunning(false);
        boolean retry = true;
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
                // try again until the thread has stopped drawing
            }
        }
    }

    private void drawScene(Canvas canvas, int width, int height) {
        canvas.drawColor(Color.rgb(10, 10, 40));
        float ground = height / 10f;
        float rocketHeight = height / 6f;
        float rocketWidth = rocketHeight / 3f;
        float moonRadius = rocketHeight / 2f;

        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(width / 2f, moonRadius, moonRadius, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(0, height - ground, width, height, paint);

        // Position 0 stands on the ground and 100 touches the moon.
        float travel = height - ground - rocketHeight - 2 * moonRadius;
        float bottom = height - ground - travel * position / 100f;
        float top = bottom - rocketHeight;
        float noseBottom = top + rocketHeight * 0.3f;
        float left = width / 2f - rocketWidth / 2f;
        float right = width / 2f + rocketWidth / 2f;

        if (phase == PHASE_FLYING) {
            paint.setColor(Color.rgb(255, 140, 0));
            path.reset();
            path.moveTo(left, bottom);
            path.lineTo(width / 2f, bottom + rocketHeight * 0.4f);
            path.lineTo(right, bottom);
            path.close();
            canvas.drawPath(path, paint);
        }
        paint.setColor(phase == PHASE_ARRIVED ? Color.GREEN : Color.WHITE);
        canvas.drawRect(left, noseBottom, right, bottom, paint);
        paint.setColor(Color.RED);
        path.reset();
        path.moveTo(left, noseBottom);
        path.lineTo(width / 2f, top);
        path.lineTo(right, noseBottom);
        path.close();
        canvas.drawPath(path, paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(height / 20f);
        canvas.drawText(time + " s", 10, height - ground / 3f, paint);
    }

    /**
     * Redraws the view about 20 times a second while the surface exists. The setters only store
     * the values, so the game may call them from its own threads.
     */
    public class LunarThread extends Thread {
        private final SurfaceHolder holder;
        private volatile boolean running = false;

        LunarThread(SurfaceHolder holder) {
            this.holder = holder;
        }

        /**
         * Starts a new flight: the rocket back on the ground, waiting, with the clock at 0.
         */
        public void doStart() {
            position = 0;
            phase = PHASE_READY;
            time = 0;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        public void setTime(int seconds) {
            time = seconds;
        }

        /**
         * Height of the rocket in percent; values outside 0..100 are clamped.
         */
        public void setPosition(int percent) {
            position = Math.max(0, Math.min(100, percent));
        }

        public void setPhase(int newPhase) {
            phase = newPhase;
        }

        /**
         * Shows the text in the registered TextView, on the UI thread.
         */
        public void setText(final String text) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (textView != null) {
                        textView.setText(text);
                    }
                }
            });
        }

        @Override
        public void run() {
            while (running) {
                Canvas canvas = holder.lockCanvas();
                if (canvas != null) {
                    try {
                        drawScene(canvas, canvas.getWidth(), canvas.getHeight());
                    } finally {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }
    }
}

/*
 * Sets up an OpenGL ES 2.0 view whose renderer passes the surface lifecycle and each frame to
 * native static methods. Touch input is turned into calls on the same native side, queued to the
 * GL thread. Touch positions are scaled by the inverse surface size, which the renderer updates on
 * every resize, so native code receives coordinates in the 0..1 range. The renderer keeps a ready
 * flag that native calls set; while it is false, each frame is cleared to magenta instead of being
 * drawn.
 */
package evteza.balai.framework;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 BalaiView view
 */
public class BalaiView extends GLSurfaceView
{
    /**
     * Uses the built-in Renderer, which forwards every callback to the native methods.
     */
    public BalaiView(Context context)
    {
        super(context);
        super.setEGLContextClientVersion(2);
        super.setRenderer(new BalaiView.Renderer()); //setup default renderer
    }

    /**
     * For subclasses. With a null renderer, none is installed here and the caller must set one
     * before the view is used.
     */
    protected BalaiView(Context context, BalaiView.Renderer renderer)
    {
        super(context);
        super.setEGLContextClientVersion(2);
        if (renderer != null)
            super.setRenderer(renderer);
    }

    /** Dectect touching event and dispatch jni callback on the GLSurface thread
     * @param event view motion event
     * @return true, if event has been processed successfully
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // Only pointer-class sources such as touch, mouse or stylus are handled here; other
        // sources go to the base class.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
        {
            boolean result;

            final int action = event.getAction();
            final int touch_count = event.getPointerCount();

            switch (action & MotionEvent.ACTION_MASK)
            {
            case MotionEvent.ACTION_DOWN:
            {
                // The MotionEvent can be reused once this method returns, so the id and
                // coordinates are copied into finals before the runnable is queued. Example: x=640
                // on a 1280-wide surface gives 0.5. Until the first onSurfaceChanged the factors
                // are 0, so every coordinate is 0.
                final int pointerID = event.getPointerId(0);
                final float x = invSurfaceWidth_ * event.getX();
                final float y = invSurfaceHeight_ * event.getY();

                queueEvent(new Runnable() {
                    @Override
                    public void run()
                    {
                        BalaiView.onTouchBegan(pointerID, x, y);
                    }
                });
                result = true;
            }
            break;

            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // Shifting off the low action byte leaves the pointer index. Example: 0x0105,
                // pointer-down for index 1, shifted right by 8 gives 1.
                final int finger_index = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT; //convert to finger index
                final int pointerID = event.getPointerId(finger_index);
                final float x = invSurfaceWidth_ * event.getX(finger_index);
                final float y = invSurfaceHeight_ * event.getY(finger_index);

                queueEvent(new Runnable() {
                    @Override
                    public void run()
                    {
                        BalaiView.onTouchBegan(pointerID, x, y);
                    }
                });
                result = true;
            }
            break;

            case MotionEvent.ACTION_MOVE:
                // One move event is queued per pointer, using only the current positions.
                // Historical samples are not forwarded.
                for (int i = 0; i < touch_count; ++i)
                {
                    final int pointerID = event.getPointerId(i);
                    final float x = invSurfaceWidth_ * event.getX(i);
                    final float y = invSurfaceHeight_ * event.getY(i);

                    queueEvent(new Runnable() {
                        @Override
                        public void run()
                        {
                            BalaiView.onTouchMoved(pointerID, x, y);
                        }
                    });
                }
                result = true;
                break;

            // Uses index 0, which is the only pointer left when the last finger lifts.
            case MotionEvent.ACTION_UP:
            {
                final int pointerID = event.getPointerId(0);
                final float x = invSurfaceWidth_ * event.getX();
                final float y = invSurfaceHeight_ * event.getY();

                queueEvent(new Runnable() {
                    @Override
                    public void run()
                    {
                        BalaiView.onTouchEnded(pointerID, x, y);
                    }
                });
                result = true;
            }
            break;

            case MotionEvent.ACTION_POINTER_UP:
            {
                final int finger_index = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT; //convert to finger index
                final int pointerID = event.getPointerId(finger_index);
                final float x = invSurfaceWidth_ * event.getX(finger_index);
                final float y = invSurfaceHeight_ * event.getY(finger_index);

                queueEvent(new Runnable() {
                    @Override
                    public void run()
                    {
                        BalaiView.onTouchEnded(pointerID, x, y);
                    }
                });
                result = true;
            }
            break;

            case MotionEvent.ACTION_CANCEL:
                queueEvent(new Runnable() {
                    @Override
                    public void run()
                    {
                        BalaiView.onTouchCancelled();
                    }
                });
                result = true;
                break;

            // Other masked actions, such as hover events, are reported as not handled.
            default:
                result = false;
                break;
            }

            return result;
        }
        else
        {
            return super.onTouchEvent(event);
        }
    }

    private native static boolean onGLSurfaceCreated();
    private native static void onGLSurfaceResize(int width, int height);
    private native static void onDestroyGLSurface();
    private native static boolean onFrameUpdate();

    private native static void onTouchCancelled();
    private native static void onTouchBegan(int pointerId, float x, float y);
    private native static void onTouchMoved(int pointerId, float x, float y);
    private native static void onTouchEnded(int pointerId, float x, float y);

    private static final String TAG_NAME = "BalaiView";

    private float invSurfaceWidth_;
    private float invSurfaceHeight_;

    /**
     * Inner class, so it can write the outer view's scale factors. All callbacks run on the GL
     * thread.
     */
    public class Renderer implements GLSurfaceView.Renderer
    {
        private boolean isReady_; //ready flag

        protected Renderer()
        {
            isReady_ = false;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            Log.d(TAG_NAME, "onSurfaceCreated()");
            // The native result sets whether frames are drawn by native code or cleared to
            // magenta.
            isReady_ = onGLSurfaceCreated();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            Log.d(TAG_NAME, "onSurfaceChanged():" + width + "x" + height);

            onGLSurfaceResize(width, height); //jni callback resize
            // Any touches in progress are cancelled, because their coordinates were scaled for the
            // old surface size.
            onTouchCancelled();

            // Stored as inverses so that each touch point needs only a multiply. A width or height
            // of 0 would give infinity.
            invSurfaceWidth_ = 1.0f / width;
            invSurfaceHeight_ = 1.0f / height;
        }

        @Override
        public void onSurfaceLost()
        {
            Log.d(TAG_NAME, "onSurfaceLost()");
            isReady_ = false;
        }

        @Override
        public void onDestroySurface()
        {
            Log.d(TAG_NAME, "onSurfaceDestroyed()");
            isReady_ = false;
            // The ready flag is cleared before the native teardown, so onDrawFrame no longer calls
            // into native code once resources are released.
            onDestroyGLSurface(); //release texture for current GLSurface
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            if (isReady_)
            {
                // Once native code returns false, frames fall back to the magenta clear until the
                // next onSurfaceCreated sets the flag again.
                isReady_ = onFrameUpdate();
            }
            else
            {
                GLES20.glClearColor(1.0f, 0.0f, 1.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        }
    }
}

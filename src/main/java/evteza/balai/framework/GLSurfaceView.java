/*
 * Extends the platform GLSurfaceView so that a Renderer of the extended interface hears of pauses
 * and surface loss. setRenderer keeps the renderer for the two overridden callbacks, which post to
 * it through the GL thread's event queue.
 */
package evteza.balai.framework;

import android.content.Context;
import android.view.SurfaceHolder;

/**
 * An android.opengl.GLSurfaceView whose Renderer is also told, on the GL thread, when the view
 * pauses (its EGL surface goes, so onSurfaceCreated comes again on resume) and when the surface
 * is destroyed. Each call is queued ahead of the pause or the surface's end.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView
{
    /**
     * Both added callbacks are called on the GL thread, as the inherited ones are.
     */
    public interface Renderer extends android.opengl.GLSurfaceView.Renderer
    {
        void onSurfaceLost();
        void onDestroySurface();
    }

    /**
     * Set only by the setRenderer overload below, and read on the GL thread by the queued
     * runnables.
     */
    private Renderer renderer_;

    public GLSurfaceView(Context context)
    {
        super(context);
    }

    public void setRenderer(Renderer renderer)
    {
        renderer_ = renderer;
        super.setRenderer(renderer);
    }

    @Override
    public void onPause()
    {
        queueEvent(new Runnable() {
            @Override
            public void run()
            {
                renderer_.onSurfaceLost();
            }
        });
        super.onPause();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        queueEvent(new Runnable() {
            @Override
            public void run()
            {
                renderer_.onDestroySurface();
            }
        });
        super.surfaceDestroyed(holder);
    }
}

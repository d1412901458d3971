/*
 * Base activity that shows a BalaiView as its whole content and keeps the screen on. It hands the
 * app's AssetManager to native code before the view is made. The view resumes before the activity
 * and pauses after it.
 */
package evteza.balai.framework;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

public abstract class BalaiActivity extends Activity {

	private final static String TAG_NAME = "BalaiActivity";
	private BalaiView renderView_ = null;
	private AssetManager assetManager_ = null;

	/**
	 * Subclasses override this to supply their own view; onCreate calls it once.
	 */
	protected BalaiView createView() {
		return new BalaiView(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		assetManager_ = getAssets();
		initAssetManager(assetManager_);
		renderView_ = createView();
		setContentView(renderView_);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.v(TAG_NAME, "onCreate(first created)");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG_NAME, "onStart(about to become visible)");
	}
	
	@Override
	protected void onResume() {
		// renderView_ is assigned only in onCreate, which the lifecycle always runs first, so it
		// is set here.
		renderView_.onResume();
		super.onResume();
		Log.v(TAG_NAME, "onResume(starts interacting with the user)");
    }

	@Override
    protected void onPause() {
		Log.v(TAG_NAME, "onPause(about to be in backgound)");
        super.onPause();
        renderView_.onPause();
    }
	
    @Override
    protected void onStop() {
    	Log.v(TAG_NAME, "onStop(no longer visible)");
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	Log.v(TAG_NAME, "onDestroy(about to be destroyed)");
    	super.onDestroy();
    	// This is only a request, and the runtime may ignore it.
    	System.gc();
    }
	
    /*
     * native method here
     */
    private static native void initAssetManager(AssetManager assetManager);
}

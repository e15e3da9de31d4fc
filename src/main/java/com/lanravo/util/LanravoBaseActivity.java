package com.lanravo.util;

import android.annotation.TargetApi;
import android.app.NativeActivity;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.GlUtil;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.sync.YojimboSyncBridge;

/**
 * Base activity for games. Unless pass-through mode is active, the game view
 * is shown on a virtual display through a presentation, and its frames are
 * blitted with OpenGL onto a SurfaceView and, while a replay is recorded,
 * onto the recording surface as well.
 */
public class LanravoBaseActivity extends AppCompatActivity
		implements SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener, View.OnLayoutChangeListener
	{
	public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";
	public static final String RECORD_REPLAY_ENABLED = "com.lanravo.sdk.RECORD_REPLAY_ENABLED";
	public static final String TRANSIENT_ACTIVITY_FLAG = "com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG";
	static NativeActivity dummy;
	private static final String TAG = "LanravoActivity";
	/*
	 * the width and the height of the virtual display. Initialized in
	 * createVirtualDisplay from the real display size.
	 */
	private int mWidthPixels;
	private int mHeightPixels;
	private double mDisplayFps;
	private long mRefreshPeriodNanos;
	/**
	 * Width of the virtual display, the longer side of the screen when
	 * horizontal and the shorter side otherwise.
	 */
	private int mPhysicalWidth;
	/**
	 * Height of the virtual display, the shorter side of the screen when
	 * horizontal and the longer side otherwise.
	 */
	private int mPhysicalHeight;
	private int mVideoWidth;
	private int mVideoHeight;
	
	private volatile boolean mIsDrawing;
	private volatile boolean mIsRecording;
	private int mTextureId;

	/** the game's view, shown on the virtual display */
	private View mGameView;

	private SurfaceView mSurfaceView;

	private VirtualDisplay mVirtualDisplay;

	private Matrix mEventMatrix = new Matrix();
	private EglCore mEglCore;
	private WindowSurface mOutputGLSurface;
	private WindowSurface mEncoderGLSurface;
	private FullFrameRect mFullFrameBlit;
	private Surface mVDSurface;
	private Surface mRecordingSurface;
	private SurfaceTexture mVDSurfaceTexture;
	private GamePresentation mGamePresentation;
	private ViewGroup mGameViewHolder;
	private ViewGroup mSurfaceViewHolder;
	protected boolean mPassThrough = false;
	private long mPauseTime;
	private long mPresentationTimeDelta;
	private boolean mIsPaused;
	private final float[] mTempMatrix = new float[16];

	/**
	 * Set in onCreate from the requested orientation; false only for the
	 * landscape orientations.
	 */
	private static boolean sIsPortraitOrientation;

	// A handler for the background thread that does the OpenGL work
	private Handler mHandler;

	private ActivityBroadcastReceiver mBroadcastReceiver;

	private IntentFilter mIntentFilter;

	private long mFrameNum;

	private View mContentView;

	protected LanravoBaseActivity() {
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
		{
		// Keeps the game holder's vertical bounds matched to the SurfaceView's layout.
		mGameViewHolder.setTop(top);
		mGameViewHolder.setBottom(bottom);
		}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mPassThrough) {
			return super.dispatchTouchEvent(ev);
		}
		// Only touch events are remapped into virtual-display coordinates. Key, generic and
		// trackball events go through unchanged.
		ev.transform(mEventMatrix);
		mGameViewHolder.dispatchTouchEvent(ev);
		// Reports the event as handled whether or not the holder consumed it.
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mPassThrough) {
			return super.dispatchKeyEvent(event);
		}
		mGameViewHolder.dispatchKeyEvent(event);
		return true;
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		if (mPassThrough) {
			return super.dispatchGenericMotionEvent(ev);
		}
		mGameViewHolder.dispatchGenericMotionEvent(ev);
		return true;
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		if (mPassThrough) {
			return super.dispatchTrackballEvent(event);
		}
		mGameViewHolder.dispatchTrackballEvent(event);
		return true;
	}

	@Override
	@TargetApi(20)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sIsPortraitOrientation = isPortrait();

		if (mPassThrough) {
			return;
		}

		// Pass-through shows the game view directly, with no virtual display, GL thread or
		// receiver.
		if (Build.MANUFACTURER.equalsIgnoreCase("LGE") && Build.MODEL.startsWith("LG-H9")) {
			mPassThrough = true;
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mPassThrough = true;
		} else {
			// Intents without the transient flag never use pass-through. With the flag, only
			// packages whose name contains "appium" switch it on.
			if (!(getIntent().getBooleanExtra(TRANSIENT_ACTIVITY_FLAG, false))) {
				mPassThrough = false;
			} else {
				if (getPackageName().contains("appium")) {
					mPassThrough = true;
				}
			}
		}

		if(mPassThrough)
			return;

		//set up the broadcast reciever and the int filters
		mBroadcastReceiver = new ActivityBroadcastReceiver();
		mIntentFilter = new IntentFilter("com.lanravo.replay.recording.new_recording_surface");
		mIntentFilter.addAction("com.lanravo.replay.recording.stop_recording_service");
		LocalBroadcastManager.getInstance(this.getApplicationContext())
				.registerReceiver(mBroadcastReceiver, mIntentFilter);

		if (mHandler == null) {
			HandlerThread handlerThread = new HandlerThread("com.lanravo.LanravoActivity");
			handlerThread.start();
			mHandler = new Handler(handlerThread.getLooper());
			// The EGL core is created on the handler thread, so all GL calls share that thread.
			mHandler.post(this::checkEGLCore);
		}

	}

	private void createVirtualDisplay(boolean pHorizontal) {
		// Only one virtual display exists at a time. resetOpengl nulls it first so that it is
		// rebuilt.
		if (mVirtualDisplay != null) {
			return;
		}
		DisplayManager mgr = (DisplayManager) this.getSystemService(Context.DISPLAY_SERVICE);
		// The default display's real metrics size the virtual display.
		Display defaultDisplay = mgr.getDisplay(Display.DEFAULT_DISPLAY);
		Point size = new Point();
		defaultDisplay.getRealSize(size);
		mWidthPixels = size.x;
		mHeightPixels = size.y;
		DisplayMetrics met = new DisplayMetrics();
		defaultDisplay.getRealMetrics(met);

		//get the display refresh rate
		mDisplayFps = defaultDisplay.getRefreshRate();
		// For example, 60 Hz gives round(1e9 / 60) = 16,666,667 ns.
		mRefreshPeriodNanos = Math.round(1000000000L / mDisplayFps);
		//get the hight and width
		mPhysicalWidth = pHorizontal ? Math.max(met.heightPixels, met.widthPixels) : Math.min(met.heightPixels, met.widthPixels);

		mWidthPixels = mPhysicalWidth;
		mPhysicalHeight = pHorizontal ? Math.min(met.heightPixels, met.widthPixels) : Math.max(met.heightPixels, met.widthPixels);
		mHeightPixels = mPhysicalHeight;

		int[] deviceIds = InputDevice.getDeviceIds();

		InputDevice inputDevice = findTouchScreenInputDevice(deviceIds);
		// Falls back to any device that reports motion ranges.
		if (inputDevice == null) {
			inputDevice = findMotionRangeInputDevice(deviceIds);
		}

		// scale touch coordinates from the input device's range to the display size
		if (inputDevice != null) {
			InputDevice.MotionRange mr0;
			InputDevice.MotionRange mr1;
			if (pHorizontal) {
				// The axis with the larger maximum is treated as the long side, so mr0 always
				// pairs with the display width, whatever the device's axis order.
				if (inputDevice.getMotionRange(MotionEvent.AXIS_X).getMax() > inputDevice.getMotionRange(MotionEvent.AXIS_Y).getMax()) {
					mr0 = inputDevice.getMotionRange(MotionEvent.AXIS_X);
					mr1 = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
				} else {
					mr1 = inputDevice.getMotionRange(MotionEvent.AXIS_X);
					mr0 = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
				}
			} else {
				if (inputDevice.getMotionRange(MotionEvent.AXIS_Y).getMax() > inputDevice.getMotionRange(MotionEvent.AXIS_X).getMax()) {
					mr0 = inputDevice.getMotionRange(MotionEvent.AXIS_X);
					mr1 = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
				} else {
					mr1 = inputDevice.getMotionRange(MotionEvent.AXIS_X);
					mr0 = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
				}
			}

			// Maps raw device coordinates onto display pixels. For example, an X range with max
			// 2879 on a 1440-pixel-wide display gives a scale of 1440 / 2880 = 0.5.
			float scaleX = mWidthPixels / (mr0.getMax() + 1.0f);
			float scaleY = mHeightPixels / (mr1.getMax() + 1.0f);
			mEventMatrix.setScale(scaleX, scaleY);
		}

		// On the first call mVDSurface may still be null. setupOpenGL attaches the surface once it
		// exists.
		this.mVirtualDisplay = mgr.createVirtualDisplay("lanravo", mPhysicalWidth, mPhysicalHeight, met.densityDpi, mVDSurface,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
	}

	private InputDevice findTouchScreenInputDevice(int[] deviceIds) {

		for (int deviceId : deviceIds) {
			InputDevice device = InputDevice.getDevice(deviceId);
			// Skips devices that are not touchscreens or that have no motion ranges to scale from.
			if ((device.getSources() & InputDevice.SOURCE_TOUCHSCREEN) == 0 || device.getMotionRanges() == null || device.getMotionRanges().isEmpty()) {
				ContraUtils.log("REPLAY", "i", "InputDevice failed TouchScreen Test: " + device.toString());
				continue;
			}
			ContraUtils.log("REPLAY", "i", "InputDevice passed TouchScreen and MotionRange Test: " + device.toString());
			return device;
		}
		return null;
	}

	private InputDevice findMotionRangeInputDevice(int[] deviceIds) {

		for (int deviceId : deviceIds) {
			InputDevice device = InputDevice.getDevice(deviceId);
			if (device.getMotionRanges() != null && !device.getMotionRanges().isEmpty()) {
				return device;
			}
		}
		return null;
	}

	// true when a sync match is in progress.
	private static boolean mIsSyncMatchInProgress = false;
	private static View mSyncOverlayView;

	public static void setSyncMatchInProgress() {
		mIsSyncMatchInProgress = true;
	}

	public static void cleanupSyncMatchState() {
		mIsSyncMatchInProgress = false;
		if (mSyncOverlayView != null) {
			mSyncOverlayView.setVisibility(View.GONE);
		}
		mSyncOverlayView = null;
		SyncOverlayView.clearInstance();
	}

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onResume() {
		super.onResume();
        mIsPaused = false;
        if (mIsSyncMatchInProgress) {
            YojimboSyncBridge.onActivityResumed();
        }
        ContraUtils.log(TAG, "d", "RESUME");
    }

    @Override
    protected synchronized void onPause() {
        // mPauseTime is read in onRestart to add the paused span to mPresentationTimeDelta.
        super.onPause();
        mPauseTime = System.nanoTime();
		mIsPaused = true;
        if (mIsSyncMatchInProgress) {
            YojimboSyncBridge.onActivityPaused();
        }
        ContraUtils.log(TAG, "d", "PAUSE");
    }



	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onRestart()
		{
		super.onRestart();
		// mPauseTime is only set for use here when not in pass-through mode. A recording that
		// stopped meanwhile cleared it, and the time it was stopped is then not added.
		if (!mPassThrough && mPauseTime != 0)
			mPresentationTimeDelta += System.nanoTime() - mPauseTime;
		}

	public void setContentViewDelegate(View view) {
		if (mPassThrough) {
			setContentViewInternal(view);
			return;
		}
		
		mGameView = view;
		mSurfaceViewHolder = new FrameLayout(this);
		mSurfaceView = new SurfaceView(this);
		mSurfaceView.getHolder().addCallback(this);

		ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		FrameLayout holder = new FrameLayout(this);
		holder.setLayoutParams(params);
		holder.addView(mGameView);
		mGameViewHolder = holder;

		// show the sync overlay only when sync analytics are enabled
        if (mIsSyncMatchInProgress &&
				(LanravoPreferences.instance().getSyncAnalyticsStatus() > 0)) {
			// The overlay is attached to the game holder, so it is shown on the virtual display.
			mSyncOverlayView = SyncOverlayView.getInstance(this,  holder);
            YojimboSyncBridge.startAnalytics();
		}

		mSurfaceViewHolder.addView(mSurfaceView);
		setContentViewInternal(mSurfaceViewHolder);
		// we want to handle the height ourselves
		mSurfaceView.addOnLayoutChangeListener(this);

		//set our game is ready value
		GameUtils.gameIsReady();
		}

	public void setContentViewDelegate(int resID) {
		if (mPassThrough) {
			setContentViewInternal(resID);
			return;
		}
		setContentViewDelegate(getLayoutInflater().inflate(resID, null));
	}

	public void setContentViewInternal(int layoutResId) {
		super.setContentView(layoutResId);
	}

	private void checkEGLCore()
		{
		if (mEglCore == null)
			{
			mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
			}
		}

	// surfaceChanged is the signal that shows its time to render the game
	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void surfaceChanged(final SurfaceHolder holder, int format, final int width, final int height) {
			// Set before the post, because setupOpenGL returns early while this is false.
			mIsDrawing = true;
		// The stored height is later compared with the width in resetOpengl to pick the
		// orientation.
		mHeightPixels = height;
		ContraUtils.log("REPLAY", "i", "Surface Changed: width: " + width + " height: " + height);
		if (mVirtualDisplay == null) {
			ContraUtils.log("REPLAY", "i", "Surface Changed, create display");
			boolean horizontal = width > height;
			createVirtualDisplay(horizontal);
		}

		int[] loc = new int[2];
		mSurfaceView.getLocationInWindow(loc);
		int top = loc[1];
		// Aligns the game holder with the SurfaceView's position in the window.
		mGameViewHolder.setTop(top);

		mHandler.post(new Runnable() {
			@Override
			public void run()
			{
				setupOpenGL(holder.getSurface());
				// The presentation is created on the UI thread after GL setup, only once, and only
				// if the virtual display has a display.
				mSurfaceView.post(new Runnable() {
					@Override
					public void run()
					{
						if (mGamePresentation == null) {
							if (mVirtualDisplay.getDisplay() != null) {
								mGamePresentation = new GamePresentation(LanravoBaseActivity.this, mVirtualDisplay.getDisplay());
								mGamePresentation.show();
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
			// The EGL window surface is released on the GL thread that owns the context.
			mIsDrawing = false;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mOutputGLSurface != null) {
						mOutputGLSurface.release();
						mOutputGLSurface = null;
					}
				}
			});
		}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onDestroy() {
		super.onDestroy();
		if (mGamePresentation != null) {
			mGamePresentation.dismiss();
			mGamePresentation = null;
		}
		mGameViewHolder = null;
		mSurfaceView = null;

		/*
		 * mHandler only exists when not in pass-through mode.
		 */
		if (mHandler == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOutputGLSurface != null) {
					mOutputGLSurface.release();
					mOutputGLSurface = null;
				}
				if (mVirtualDisplay != null) {
					mVirtualDisplay.release();
				}

				// The receiver is unregistered on the GL thread, after pending recording work has
				// run.
				LocalBroadcastManager.getInstance(LanravoBaseActivity.this).unregisterReceiver(mBroadcastReceiver);
				if (mEncoderGLSurface != null) {
					mEncoderGLSurface.release();
					mEncoderGLSurface = null;
					mIsRecording = false;
				}
				if (mFullFrameBlit != null)
				{
					mFullFrameBlit.release(false);
					mFullFrameBlit = null;
				}
				if (mVDSurface != null) {
					mVDSurface.release();
					mVDSurface = null;
				}
				if (mVDSurfaceTexture != null) {
					mVDSurfaceTexture.release();
					mVDSurfaceTexture = null;
				}
				if (mEglCore != null) {
					mEglCore.release();
				}
				mEglCore = null;
				// Finally, quit the handler thread we created
				mHandler.getLooper().quit();
			}
		});
	}

	/**
	 * Creates the output window surface, the texture and surface that back the
	 * virtual display, and the encoder surface when a recording surface is
	 * pending.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setupOpenGL(Surface surface) {
		// The surface may have been destroyed between the post and this run.
		if (!mIsDrawing)
			return;
		//might be null after a reset
		checkEGLCore();
		if (mOutputGLSurface == null) {
			mOutputGLSurface = new WindowSurface(mEglCore, surface, false);
			mOutputGLSurface.makeCurrent();
		}
		if (mFullFrameBlit == null) {
			mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
			//create a texture for our virtual display
			mTextureId = mFullFrameBlit.createTextureObject();
			mVDSurfaceTexture = new SurfaceTexture(mTextureId);
			// After createVirtualDisplay, mWidthPixels equals mPhysicalWidth, so the buffer
			// matches the virtual display size.
			mVDSurfaceTexture.setDefaultBufferSize(mWidthPixels, mPhysicalHeight);
			/* register a frame available function for our virtual display */
			mVDSurfaceTexture.setOnFrameAvailableListener(this, mHandler);
			mVDSurface = new Surface(mVDSurfaceTexture);
			// Covers a virtual display that was created before this surface existed.
			if (mVirtualDisplay != null)
			{
				mVirtualDisplay.setSurface(mVDSurface);
			}
		}
		// A pending recording surface is wrapped once and then cleared, so it is never wrapped
		// twice.
		if (mRecordingSurface != null) {
				mEncoderGLSurface = new WindowSurface(mEglCore, mRecordingSurface, false);
				mRecordingSurface = null;
				mIsRecording = true;
			}
		}

	/**
	 * Destroys and recreates the GL context, the virtual display and the
	 * presentation after drawing failed.
	 */

	private void resetOpengl() {
		// The encoder surface outlives the EGL core: only its EGL surface is released here, and it
		// is rebuilt on the new core below.
		if (mEncoderGLSurface != null) {
			mEncoderGLSurface.releaseEglSurface();
		}
		if (mEglCore != null) {
			mEglCore.release();
		}
		mEglCore = null;
		if (mVirtualDisplay != null) {
			mVirtualDisplay.release();
		}
		mVirtualDisplay = null;
		// setupOpenGL builds a new texture and surface for the new virtual display.
		if (mVDSurface != null) {
			mVDSurface.release();
		}
		mVDSurface = null;
		if (mVDSurfaceTexture != null) {
			mVDSurfaceTexture.release();
		}
		// Nulling these makes setupOpenGL build new ones against the new EGL core.
		mOutputGLSurface = null;
		mFullFrameBlit = null;
		mRecordingSurface = null;
		/* recreate opengl context and surface */
		ContraUtils.log("REPLAY", "i", "createVirtualDisplay: resetOpenGl: mHeightPixels: " + mHeightPixels + " mWidthPixels: " + mWidthPixels);
		// The orientation comes from the last known width and height.
		createVirtualDisplay(mHeightPixels < mWidthPixels);

		setupOpenGL(mSurfaceView.getHolder().getSurface());
		if (mEncoderGLSurface != null && mEglCore != null) {
			mEncoderGLSurface.recreate(mEglCore);
		}
		mGameView.requestFocus();

		/* recreate presentation */
		mSurfaceView.post(new Runnable() {
			@Override
			public void run() {
				Display display = mVirtualDisplay.getDisplay();
				mGamePresentation = new GamePresentation(LanravoBaseActivity.this, display);
				mGamePresentation.show();
			}
		});
	}
	/*
	 * Called for each new frame of the virtual display; draws it while the
	 * surface is available and the activity isn't paused.
	 */
	@Override
	public synchronized void onFrameAvailable(SurfaceTexture st) {
			if (mIsDrawing && !mIsPaused) {
				drawFrame(st);
			} else {
				/*
				 * if we aren't drawing keep pushing tex images so we can get
				 * our next timestamp
				 */
				st.updateTexImage();
			}
		}

	private void drawFrame(SurfaceTexture st) {
		int h = mSurfaceView.getHeight();

		try {
			mOutputGLSurface.makeCurrent();
			// update bound texture
			st.updateTexImage();
			st.getTransformMatrix(mTempMatrix);
			// The viewport uses the SurfaceView's current height, not the virtual display height.
			GLES20.glViewport(0, 0, mWidthPixels, h);
			mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);
			mOutputGLSurface.setPresentationTime(st.getTimestamp());

			/*
			 * To reduce load on the recording process, record every frame
			 * below 48 FPS and every other frame otherwise.
			 */

			if (!mOutputGLSurface.swapBuffers()) {
			  GlUtil.checkGlError("swapBuffers");
			}
			// At 48 fps or above, only odd frame numbers reach the encoder. At 60 fps that gives
			// 30 recorded frames per second. Below 48 fps every frame is recorded.
			if (mIsRecording && (mDisplayFps < 48.0 || (mFrameNum & 1) != 0) && mEncoderGLSurface != null) {
				mEncoderGLSurface.makeCurrent();
				// Clearing first leaves defined pixels wherever the blit does not cover the video
				// frame.
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
				mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);

				// Subtracting the time spent between onPause and onRestart keeps paused gaps out
				// of the recording. For example, a 2 s pause makes later frames 2,000,000,000 ns
				// earlier in the video.
				mEncoderGLSurface.setPresentationTime(st.getTimestamp() - mPresentationTimeDelta);
				if (!mEncoderGLSurface.swapBuffers()) {
					GlUtil.checkGlError("swapBuffers");
				}
			}
			++mFrameNum;

		} catch (RuntimeException e) {
			resetOpengl();
		}
	}

	private static void drawExtra(long content, int width, int height, int y) {
		int w = (int)(content >> 29);
		if ((w % 4) == 0) {
			return;
		}
		GLES20.glClearColor(0.78f, 0.0f, 0.0f, 1.0f);
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		GLES20.glScissor(height / 2, y - (int)(height * 1.5), width, height);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	}

	private void postSetContentView() {
		((ViewGroup) mContentView.getParent()).removeView(mContentView);
		super.setContentView(mContentView);
	}

	@Override
	public void setContentView(View view) {
		mContentView = view;
		super.setContentView(view);
		mContentView.invalidate();
		// Posted with zero delay, so it runs after the current message. The view is then detached
		// and set again, since a view can have only one parent.
		new Handler().postDelayed(new Runnable()
			{
			@Override
			public void run()
				{
				postSetContentView();
				}
			}, 0);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// The layout params are not passed on. The view is handled like setContentView(View).
		setContentView(view);
	}

	@Override
	public void setContentView(int layoutResID)
		{
		setContentView(getLayoutInflater().inflate(layoutResID, null));
		}

	public View findViewByIdInternal(int res) {
		return super.findViewById(res);
	}

	public void setContentViewInternal(View contentView) {
		super.setContentView(contentView);
	}

	private boolean isPortrait() {
		int currentOrientation = getRequestedOrientation();
		// Only these four constants count as landscape. Any other requested orientation,
		// including unspecified, counts as portrait.
		return !(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == currentOrientation
				|| ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE == currentOrientation
				|| ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == currentOrientation
				|| ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE == currentOrientation);
	}

	public static boolean isPortraitOrientation() {
		return sIsPortraitOrientation;
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}




	private class GamePresentation extends Presentation {

		public GamePresentation(Context context, Display display) {
			super(context, display);
		}

		@Override
		public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
			// Key events are routed through the activity, which passes them to the game holder.
			LanravoBaseActivity.this.dispatchKeyEvent(event);
			return true;
		}

		@Override
		public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
			LanravoBaseActivity.this.onKeyDown(keyCode, event);
			return true;
		}

		@Override
		public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
			LanravoBaseActivity.this.onKeyUp(keyCode, event);
			return true;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The holder is detached from any earlier parent before it is added here, since a view
			// can have only one parent.
			final ViewParent parent = mGameViewHolder.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(mGameViewHolder);
			}
			setContentView(mGameViewHolder);
			mGameViewHolder.setTop(0);
			// Sizes the game holder to match the SurfaceView it is mirrored onto.
			mGameViewHolder.setBottom(mSurfaceView.getHeight());
			mGameViewHolder.setRight(mSurfaceView.getWidth());
			// Not cancelable, so the back key does not dismiss the presentation.
			setCancelable(false);
		}
	}

	private class ActivityBroadcastReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            // Recording setup is posted to the GL thread, where the EGL core lives.
            if (intent.getAction().equals("com.lanravo.replay.recording.new_recording_surface")) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						//get the surface from the intent and create the input surface here
						try {
							mRecordingSurface = intent.getParcelableExtra("surface");
							final Point size = intent.getParcelableExtra("surface_size");
							// The incoming height is replaced with one that matches the
							// SurfaceView's aspect ratio for the given width.
							size.y = (int)(size.x * (double)mSurfaceView.getHeight() / mSurfaceView.getWidth());
							//we want the video to be a factor of 16 for all encoders
							size.y = (int) Math.round(size.y / 16.0) * 16;
							mVideoWidth = size.x;
							mVideoHeight = size.y;
							// Without an EGL core the surface stays pending in mRecordingSurface.
							// setupOpenGL wraps it later.
							if (mEglCore != null) {
								// Only one encoder surface is kept, so a previous one is released.
								if (mEncoderGLSurface != null) {
									mEncoderGLSurface.release();
								}
								mEncoderGLSurface = new WindowSurface(mEglCore, mRecordingSurface, false);
								mRecordingSurface = null;
								mIsRecording = true;
							}
						} catch (RuntimeException e) {
							ContraUtils.log("LanravoActivity", "e", e, "starting a replay recording");
						}
					}
				});
            } else if (intent.getAction().equals("com.lanravo.replay.recording.stop_recording_service")) {
                // A stop without an active recording leaves the pause timing untouched.
                if (!mIsRecording) {
                    return;
                }
                //Let all scheduled frames finish drawing before cleaning up the recording surface
                mIsRecording = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run()
                        {
                        // Locks the same monitor as onFrameAvailable and onPause, so the timing
                        // reset and the release never overlap a synchronized frame draw.
                        synchronized (LanravoBaseActivity.this)
                            {
                            mPauseTime = 0;
                            mPresentationTimeDelta = 0;
                            if (mEncoderGLSurface != null) {
                                mEncoderGLSurface.release();
                                }
                            mEncoderGLSurface = null;
                            }
                        }
                    });
                }
            }
        }

	}

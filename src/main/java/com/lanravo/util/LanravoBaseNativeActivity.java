/*
 * Runs a native game activity whose game views are drawn off-screen and then copied through OpenGL
 * ES to the screen and, optionally, to a video encoder. Pass-through mode is chosen in onCreate.
 * Outside it, setContentViewDelegate wraps the game view in a frame that a Presentation shows on a
 * virtual display, and the activity itself shows only a SurfaceView. The virtual display draws
 * into a SurfaceTexture. Each new frame arrives on a background handler thread, which blits it to
 * the SurfaceView's EGL surface and, while recording, to an encoder surface received by local
 * broadcast. Input events reaching the activity are scaled by a matrix and forwarded to the hosted
 * game frame, and a GL failure while drawing tears down and rebuilds the virtual display and EGL
 * state.
 */
package com.lanravo.util;

import android.annotation.SuppressLint;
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
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
 * Several fields are shared between the UI thread and the GL handler thread; onPause,
 * onFrameAvailable and the stop-recording task synchronize on the activity instance.
 */
public class LanravoBaseNativeActivity extends NativeActivity
    implements
    SurfaceHolder.Callback,
    SurfaceTexture.OnFrameAvailableListener,
    View.OnLayoutChangeListener {

  public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";
  private static final String TAG = "LanravoActivity";
  /**
   * Read in onCreate: when this boolean extra is absent or false, pass-through is switched off
   * unless an earlier device or SDK check already switched it on.
   */
  public static final String TRANSIENT_ACTIVITY_FLAG = "com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG";
  public static final String RECORD_REPLAY_ENABLED = "com.lanravo.sdk.RECORD_REPLAY_ENABLED";
  /**
   * When true, every override defers to NativeActivity and no virtual display, GL thread or
   * receiver is set up; a subclass can set it in its constructor so onCreate returns right after
   * recording the orientation.
   */
  protected boolean mPassThrough;
  private View mGameView;
  private ViewGroup mSurfaceViewHolder;
  private ViewGroup mGameViewHolder;
  private IntentFilter mIntentFilter;
  private ActivityBroadcastReceiver mBroadcastReceiver;
  /**
   * Scale applied to every forwarded touch event; it stays identity until createVirtualDisplay
   * finds an input device with motion ranges.
   */
  private Matrix mEventMatrix = new Matrix();
  // Handler on a background thread that runs the GL work.
  private Handler handler;
  /**
   * Static, so the overlay and the sync flag below outlive one activity instance until
   * cleanupSyncMatchState clears them.
   */
  private static View mSyncOverlayView;
  private int mWidthPixels;
  private int mHeightPixels;
  /**
   * Refresh rate of the default display; drawFrame records every frame below 48 and every other
   * frame at or above it.
   */
  private double mDisplayFps;
  private int mPhysicalHeight;
  private int mPhysicalWidth;
  private static boolean sIsPortraitOrientation;
  private static boolean mIsSyncMatchInProgress;
  /**
   * Set between onPause and onResume; while set, onFrameAvailable only consumes frames without
   * drawing them.
   */
  private boolean mIsPaused;

  /**
   * Protected so only subclasses create it; a subclass constructor runs after this one and can
   * switch pass-through on before onCreate.
   */
  protected LanravoBaseNativeActivity() {
    mPassThrough = false;
  }

  @Override
  public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
      int oldTop, int oldRight, int oldBottom) {
    // Keeps the hosted game frame's vertical bounds equal to the SurfaceView's, so the game area
    // on the virtual display tracks the on-screen surface.
    mGameViewHolder.setTop(top);
    mGameViewHolder.setBottom(bottom);
  }

  @SuppressLint("Override") @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (mPassThrough) {
      return super.dispatchTouchEvent(event);
    }

    // transform changes the event in place, scaling its coordinates by the factors computed in
    // createVirtualDisplay before the wrapper sees it.
    event.transform(mEventMatrix);
    mGameViewHolder.dispatchTouchEvent(event);
    // Returns true whether or not the wrapper consumed the event, so the activity's own window
    // never handles it.
    return true;
  }

  @SuppressLint("Override") @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (mPassThrough) {
      return super.dispatchKeyEvent(event);
    }

    // Keys go to the wrapper hosted on the virtual display, not to the activity window.
    mGameViewHolder.dispatchKeyEvent(event);
    return true;
  }

  static NativeActivity dummy;

  @SuppressLint("Override") @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    if (mPassThrough) {
      return super.dispatchGenericMotionEvent(event);
    } else {
      mGameViewHolder.dispatchGenericMotionEvent(event);
      return true;
    }
  }

  @SuppressLint("Override") @Override
  public boolean dispatchTrackballEvent(MotionEvent event) {
    if (mPassThrough) {
      return super.dispatchTrackballEvent(event);
    } else {
      mGameViewHolder.dispatchTrackballEvent(event);
      return true;
    }
  }

  @SuppressLint("Override") @TargetApi(Build.VERSION_CODES.KITKAT_WATCH) @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Initialize this early for requesting device orientation
    sIsPortraitOrientation = isPortrait();
    // Orientation is recorded even in pass-through mode, so isPortraitOrientation is valid either
    // way; a subclass that already set pass-through skips everything below.
    if (mPassThrough) {
      return;
    }
    // The first matching check decides. A manufacturer and model-prefix pair, or any SDK below
    // Lollipop, forces pass-through. Otherwise, without the transient extra, the virtual display
    // path is used. With the extra set, a package name containing the checked substring forces
    // pass-through, and with no match the flag stays false.
    if (Build.MANUFACTURER.equalsIgnoreCase("LGE") && Build.MODEL.startsWith("LG-H9")) {
      mPassThrough = true;
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      mPassThrough = true;
    } else if (!getIntent().getBooleanExtra(TRANSIENT_ACTIVITY_FLAG, false)) {
      mPassThrough = false;
    } else if (this.getPackageName().contains("appium")) {
      mPassThrough = true;
    }
    if (mPassThrough) {
      return;
    }

    // Listens on the local broadcast bus for a new recording surface and for stopping the
    // recording; onDestroy unregisters it on the handler thread.
    mBroadcastReceiver = new ActivityBroadcastReceiver();
    mIntentFilter = new IntentFilter(
        "com.lanravo.replay.recording.new_recording_surface");
    mIntentFilter.addAction("com.lanravo.replay.recording.stop_recording_service");
    LocalBroadcastManager.getInstance(getApplicationContext())
        .registerReceiver(mBroadcastReceiver, mIntentFilter);

    // The GL handler thread is started once per instance and its looper is quit by the last task
    // onDestroy posts; the first task creates the EGL core before any surface callback needs it.
    if (handler == null) {
      HandlerThread handlerThread = new HandlerThread("com.lanravo.LanravoActivity");
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper());
      handler.post(LanravoBaseNativeActivity.this::checkEGLCore);
    }

  }

  /**
   * Sizes and creates the virtual display for the orientation the caller gives and derives the
   * touch scale from the best input device; later calls return at once until resetOpengl clears
   * mVirtualDisplay.
   */
  private void createVirtualDisplay(boolean isLandscape) {
    if (mVirtualDisplay != null) {
      return;
    }
    final DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
    final Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);

    // The real size read here is replaced below by values from the real metrics, ordered by
    // orientation.
    Point size = new Point();
    display.getRealSize(size);
    mWidthPixels = size.x;
    mHeightPixels = size.y;
    DisplayMetrics metrics = new DisplayMetrics();

    display.getRealMetrics(metrics);
    mDisplayFps = display.getRefreshRate();
    // Nanoseconds per refresh, e.g. 60 Hz gives round(1e9 / 60) = 16666667.
    mRefreshPeriodNanos = Math.round(1000000000 / mDisplayFps);

    // The longer side becomes the width in landscape and the height in portrait, e.g. metrics of
    // 1080 by 2340 give 2340 by 1080 in landscape and 1080 by 2340 in portrait.
    mPhysicalWidth = isLandscape ? Math.max(metrics.heightPixels, metrics.widthPixels)
        : Math.min(metrics.heightPixels, metrics.widthPixels);
    mWidthPixels = mPhysicalWidth;
    mPhysicalHeight = isLandscape ? Math.min(metrics.heightPixels, metrics.widthPixels)
        : Math.max(metrics.heightPixels, metrics.widthPixels);
    mHeightPixels = mPhysicalHeight;
    int[] inputDevices = InputDevice.getDeviceIds();
    // A touchscreen with motion ranges is preferred, then the first device with any motion range;
    // with neither, the event matrix keeps its current scale.
    InputDevice bestInputDevice = findTouchScreenInputDevice(inputDevices);
    if (bestInputDevice == null) {
      bestInputDevice = findMotionRangeInputDevice(inputDevices);
    }

    if (bestInputDevice != null) {
      InputDevice.MotionRange horizontalRange;
      InputDevice.MotionRange verticalRange;
      // In landscape the axis with the larger maximum is taken as horizontal; in portrait the axis
      // with the larger maximum is taken as vertical.
      if (isLandscape) {
        if (bestInputDevice.getMotionRange(MotionEvent.AXIS_X).getMax() >
            bestInputDevice.getMotionRange(MotionEvent.AXIS_Y).getMax()) {
          horizontalRange = bestInputDevice.getMotionRange(MotionEvent.AXIS_X);
          verticalRange = bestInputDevice.getMotionRange(MotionEvent.AXIS_Y);
        } else {
          horizontalRange = bestInputDevice.getMotionRange(MotionEvent.AXIS_Y);
          verticalRange = bestInputDevice.getMotionRange(MotionEvent.AXIS_X);
        }
      } else {
        if (bestInputDevice.getMotionRange(MotionEvent.AXIS_Y).getMax() >
            bestInputDevice.getMotionRange(MotionEvent.AXIS_X).getMax()) {
          horizontalRange = bestInputDevice.getMotionRange(MotionEvent.AXIS_X);
          verticalRange = bestInputDevice.getMotionRange(MotionEvent.AXIS_Y);
        } else {
          horizontalRange = bestInputDevice.getMotionRange(MotionEvent.AXIS_Y);
          verticalRange = bestInputDevice.getMotionRange(MotionEvent.AXIS_X);
        }
      }

      // Maps raw axis values onto display pixels: a horizontal maximum of 4095 on a display 2340
      // pixels wide gives sx = 2340 / 4096, about 0.571, and a maximum of 2339 gives exactly 1.
      float sx = mWidthPixels / (horizontalRange.getMax() + 1.f);
      float sy = mHeightPixels / (verticalRange.getMax() + 1.f);

      // This requires that the InputDevice have scale = 1
      mEventMatrix.setScale(sx, sy);
    }
    // mVDSurface may still be null here, since setupOpenGL creates it afterwards on the handler
    // thread and attaches it with setSurface. The presentation flag lets a Presentation use the
    // display, and own-content-only keeps it from mirroring other displays.
    mVirtualDisplay = dm.createVirtualDisplay("lanravo", mPhysicalWidth, mPhysicalHeight,
        metrics.densityDpi, mVDSurface,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
  }

  /**
   * Returns the first device, in the order given, that reports a touchscreen source and a
   * non-empty list of motion ranges, or null; each rejected device is logged.
   */
  private InputDevice findTouchScreenInputDevice(int[] inputDevices) {
    for (int deviceId : inputDevices) {
      InputDevice bestInputDevice = InputDevice.getDevice(deviceId);
      if (((bestInputDevice.getSources() & InputDevice.SOURCE_TOUCHSCREEN)
          != 0) && bestInputDevice.getMotionRanges() != null &&
          !bestInputDevice.getMotionRanges().isEmpty()) {
        ContraUtils.log(
            "REPLAY", "i", "InputDevice passed TouchScreen and MotionRange Test: " +
                bestInputDevice.toString()
        );
        return bestInputDevice;
      }
      ContraUtils.log("REPLAY", "i", "InputDevice failed TouchScreen Test: " +
          bestInputDevice.toString()
      );
    }
    return null;
  }

  /**
   * Fallback that returns the first device with any motion ranges, whatever its sources, or null.
   */
  private InputDevice findMotionRangeInputDevice(int[] inputDevices) {
    for (int deviceId : inputDevices) {
      InputDevice bestInputDevice = InputDevice.getDevice(deviceId);
      if (bestInputDevice.getMotionRanges() != null
          && !bestInputDevice.getMotionRanges().isEmpty()) {
        return bestInputDevice;
      }
    }
    return null;
  }

  /**
   * Must be called before setContentViewDelegate for the sync overlay and analytics to start
   * there; the flag also makes onResume and onPause notify the sync bridge.
   */
  public static void setSyncMatchInProgress() {
    mIsSyncMatchInProgress = true;
  }

  /**
   * clean up sync match UI and state for the next time
   */
  public static void cleanupSyncMatchState() {
    mIsSyncMatchInProgress = false;
    if (mSyncOverlayView != null) {
      mSyncOverlayView.setVisibility(View.GONE);
    }
    mSyncOverlayView = null;
    SyncOverlayView.clearInstance();
  }

  @SuppressLint("Override") @TargetApi(Build.VERSION_CODES.LOLLIPOP) @Override
  protected void onResume() {
    super.onResume();
    // Clearing the flag lets onFrameAvailable draw again from the next frame.
    mIsPaused = false;
    if (mIsSyncMatchInProgress) {
      YojimboSyncBridge.onActivityResumed();
    }
    ContraUtils.log(TAG, "d", "RESUME");
  }

  @SuppressLint("Override") @Override
  protected synchronized void onPause() {
    super.onPause();
    // onRestart reads this pause time to shift encoder timestamps.
    mPauseTime = System.nanoTime();
    mIsPaused = true;
    if (mIsSyncMatchInProgress) {
      YojimboSyncBridge.onActivityPaused();
    }
    ContraUtils.log(TAG, "d", "PAUSE");
  }

  @SuppressLint("Override") @TargetApi(Build.VERSION_CODES.LOLLIPOP) @Override
  protected void onRestart() {
    super.onRestart();
    if (!mPassThrough && mPauseTime != 0) {
      // Time spent stopped is added to the delta, which later shifts encoder timestamps. A
      // recording that stopped meanwhile cleared the pause time, and nothing is added then.
      mPresentationTimeDelta += (System.nanoTime() - mPauseTime);
    }
  }

  /**
   * A convenient synchronous setcontentview
   * @param delegate setcontentview contents
   */
  public void setContentViewDelegate(View delegate) {
    // In pass-through mode the view is set directly; otherwise the activity shows only a
    // SurfaceView and the game view is wrapped for the virtual display.
    if (mPassThrough) {
      setContentViewInternal(delegate);
    } else {
      mGameView = delegate;
      mSurfaceViewHolder = new FrameLayout(this);
      mSurfaceView = new SurfaceView(this);
      SurfaceHolder holder = mSurfaceView.getHolder();
      // Surface callbacks on this holder drive the virtual display and GL setup.
      holder.addCallback(this);
      FrameLayout.LayoutParams lp =
          new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
      // The wrapper is never attached to the activity window; GamePresentation later makes it the
      // content of the presentation window on the virtual display.
      FrameLayout wrapper = new FrameLayout(this);
      wrapper.setLayoutParams(lp);
      wrapper.addView(delegate);
      mGameViewHolder = wrapper;
      // The overlay attaches to the wrapper, so it shows on the virtual display with the game; it
      // is created only when a sync match was flagged and the stored analytics status is positive.
      if (mIsSyncMatchInProgress &&
          LanravoPreferences.instance().getSyncAnalyticsStatus() > 0) {
        mSyncOverlayView = SyncOverlayView.getInstance(this, wrapper);
        YojimboSyncBridge.startAnalytics();
      }
      mSurfaceViewHolder.addView(mSurfaceView);
      setContentViewInternal(mSurfaceViewHolder);
      // This layout listener keeps the wrapper's top and bottom aligned with the surface, see
      // onLayoutChange.
      mSurfaceView.addOnLayoutChangeListener(this);
      GameUtils.gameIsReady();
    }

  }

  public void setContentViewDelegate(int resourceId) {
    if (mPassThrough) {
      setContentViewInternal(resourceId);
    } else {
      LayoutInflater inflater = getLayoutInflater();
      // Inflating with a null parent means layout params on the resource's root element are not
      // applied before the view is wrapped.
      View view = inflater.inflate(resourceId, null);
      setContentViewDelegate(view);
    }
  }

  public void setContentViewInternal(int resourceId) {
    // Bypasses this class's setContentView overrides and goes straight to the superclass.
    super.setContentView(resourceId);
  }

  /**
   * EGL context shared by the output and encoder surfaces, created with the recordable flag that
   * encoder input surfaces need.
   */
  private EglCore mEglCore;
  private GamePresentation mGamePresentation;
  private WindowSurface mOutputGLSurface;
  private WindowSurface mEncoderGLSurface;
  private SurfaceView mSurfaceView;
  /**
   * Draws the external texture fed by the virtual display as a quad filling the viewport.
   */
  private FullFrameRect mFullFrameBlit;
  /**
   * Counts frames drawn without error; its lowest bit picks which frames are recorded at high
   * refresh rates.
   */
  private long mFrameNum;
  /**
   * Texture that receives the virtual display's frames, with the Surface over it that the display
   * draws into.
   */
  private SurfaceTexture mVDSurfaceTexture;
  private Surface mVDSurface;
  /**
   * Encoder surface that arrived before the EGL core existed; setupOpenGL wraps it and clears this
   * field.
   */
  private Surface mRecordingSurface;
  private VirtualDisplay mVirtualDisplay;
  private long mRefreshPeriodNanos;
  private int mTextureId;
  /**
   * nanoTime of the last onPause; it is set to zero when a recording stops, which turns off the
   * onRestart adjustment.
   */
  private long mPauseTime;
  /**
   * Total stopped time subtracted from encoder timestamps, reset when a recording stops.
   */
  private long mPresentationTimeDelta;
  // true while the output surface exists, false once it is destroyed
  private volatile boolean mIsDrawing;
  /**
   * Set on the handler thread when an encoder surface is wrapped and cleared on the UI thread by
   * the stop broadcast, hence volatile.
   */
  private volatile boolean mIsRecording;
  /**
   * Encoder viewport size, taken from the recording broadcast.
   */
  private int mVideoWidth, mVideoHeight;

  /**
   * Runs on the handler thread and creates the core only while it is null, so after onDestroy or
   * resetOpengl clear it a new one is made.
   */
  private void checkEGLCore() {
    if (mEglCore == null) {
      mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
    }
  }

  /**
   * All setup waits for surfaceChanged, which also supplies the size.
   */
  @SuppressLint("Override") @TargetApi(Build.VERSION_CODES.LOLLIPOP) @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
  }

  @Override
  public void surfaceChanged(
      final SurfaceHolder surfaceHolder, int format, final int width, final int height) {
    // Set before posting so setupOpenGL, which returns early while this is false, proceeds on the
    // handler thread.
    mIsDrawing = true;
    mHeightPixels = height;
    ContraUtils.log("REPLAY", "i", "Surface Changed: width: " + width + " height: " + height);
    if (mVirtualDisplay == null) {
      ContraUtils.log("REPLAY", "i", "Surface Changed, create display");
      // The first surface size decides orientation: wider than tall creates a landscape display.
      createVirtualDisplay(width > height);
    }
    // Aligns the wrapper's top with the surface's position in the window.
    int[] surfacePos = new int[2];
    mSurfaceView.getLocationInWindow(surfacePos);
    mGameViewHolder.setTop(surfacePos[1]);
    handler.post(new Runnable() {
      @Override
      public void run() {
        setupOpenGL(surfaceHolder.getSurface());
        // The presentation is created back on the UI thread after GL setup has attached the
        // texture's surface; the null check keeps a later surfaceChanged from creating a second
        // one.
        mSurfaceView.post(new Runnable() {
          @Override
          public void run() {
            // create the presentation
            if (mGamePresentation == null && mVirtualDisplay.getDisplay() != null) {
              mGamePresentation = new GamePresentation(
                  LanravoBaseNativeActivity.this, mVirtualDisplay.getDisplay());
              mGamePresentation.show();
            }
          }
        });
      }
    });
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    // Cleared at once so frames arriving before the release below are only consumed, not drawn to
    // a surface being destroyed.
    mIsDrawing = false;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (mOutputGLSurface != null) {
          mOutputGLSurface.release();
          mOutputGLSurface = null;
        }
      }
    });
  }

  @SuppressLint("Override") @TargetApi(Build.VERSION_CODES.LOLLIPOP) @Override
  protected void onDestroy() {
    super.onDestroy();
    // The presentation is dismissed on the UI thread; GL state is released in the task below,
    // which runs after tasks already queued on the handler thread.
    if (mGamePresentation != null) {
      mGamePresentation.dismiss();
      mGamePresentation = null;
    }
    mGameViewHolder = null;
    mSurfaceView = null;
    if (handler == null) {
      // Pass-through mode never starts the handler thread, so there is nothing to release.
      return;
    } else {
      handler.post(new Runnable() {

        @Override
        public void run() {
          // EGL surfaces and GL objects are released before the core they belong to, and the
          // looper is quit last, so tasks posted afterwards do not run.
          if (mOutputGLSurface != null) {
            mOutputGLSurface.release();
            mOutputGLSurface = null;
          }
          if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
          }
          LocalBroadcastManager.getInstance(LanravoBaseNativeActivity.this)
              .unregisterReceiver(mBroadcastReceiver);
          if (mEncoderGLSurface != null) {
            mEncoderGLSurface.release();
            mEncoderGLSurface = null;
            mIsRecording = false;
          }
          if (mFullFrameBlit != null) {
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
          handler.getLooper().quit();
        }
      });
    }
  }

  /**
   * Runs on the handler thread and builds only what is missing, so repeated calls after each
   * surfaceChanged keep existing objects; the output surface is made current before the program
   * and texture are created.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void setupOpenGL(Surface output) {
    if (!mIsDrawing) {
      return;
    }

    checkEGLCore();
    if (mOutputGLSurface == null) {
      mOutputGLSurface = new WindowSurface(mEglCore, output, false);
      mOutputGLSurface.makeCurrent();
    }

    if (mFullFrameBlit == null) {
      mFullFrameBlit =
          new FullFrameRect(
              new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
      mTextureId = mFullFrameBlit.createTextureObject();
      mVDSurfaceTexture = new SurfaceTexture(mTextureId);

      // The buffer matches the virtual display size, mWidthPixels by mPhysicalHeight, e.g. 2340 by
      // 1080 in landscape.
      mVDSurfaceTexture.setDefaultBufferSize(mWidthPixels, mPhysicalHeight);
      // Frame callbacks are delivered on the handler thread, where the GL context is current.
      mVDSurfaceTexture.setOnFrameAvailableListener(this, handler);
      mVDSurface = new Surface(mVDSurfaceTexture);
      // Attaches the new surface to a display that was created without one.
      if (mVirtualDisplay != null)
        mVirtualDisplay.setSurface(mVDSurface);
    }

    // Picks up a recording surface that arrived while no EGL core existed.
    if (mRecordingSurface != null) {
      mEncoderGLSurface = new WindowSurface(mEglCore, mRecordingSurface, false);
      mRecordingSurface = null;
      mIsRecording = true;
    }
  }

  /**
   * Called from drawFrame on the handler thread after a GL failure: it releases the core and
   * virtual display, recreates both with the orientation taken from the current pixel sizes, and
   * shows a new presentation on the new display.
   */
  private void resetOpengl(){
    // The encoder surface outlives the EGL core: only its EGL surface is released here, and it is
    // rebuilt on the new core below.
    if (mEncoderGLSurface != null)
      mEncoderGLSurface.releaseEglSurface();
    if (mEglCore != null)
      mEglCore.release();
    mEglCore = null;
    if (mVirtualDisplay != null)
      mVirtualDisplay.release();
    mVirtualDisplay = null;
    // setupOpenGL builds a new texture and surface for the new virtual display.
    if (mVDSurface != null)
      mVDSurface.release();
    mVDSurface = null;
    if (mVDSurfaceTexture != null)
      mVDSurfaceTexture.release();
    // These are set to null rather than released, so setupOpenGL builds new ones on the new core.
    mOutputGLSurface = null;
    mFullFrameBlit = null;
    mRecordingSurface = null;
    ContraUtils.log("REPLAY", "i", "createVirtualDisplay: resetOpenGl: mHeightPixels: " + mHeightPixels + " mWidthPixels: " + mWidthPixels);
    // Width greater than height means landscape, e.g. 2340 by 1080 recreates a landscape display.
    createVirtualDisplay(mHeightPixels < mWidthPixels);
    // If mIsDrawing is false, setupOpenGL returns at once, mEglCore stays null, and the encoder
    // surface is not rebuilt below.
    setupOpenGL(mSurfaceView.getHolder().getSurface());
    if (mEncoderGLSurface != null && mEglCore != null)
      mEncoderGLSurface.recreate(mEglCore);
    mGameView.requestFocus();
    // The presentation is built on the UI thread, on the display made above.
    mSurfaceView.post(new Runnable() {
      @Override
      public void run() {
        Display display = mVirtualDisplay.getDisplay();
        mGamePresentation = new GamePresentation(
            LanravoBaseNativeActivity.this, display);
        mGamePresentation.show();

      }
    });
  }

  /**
   * Called on the handler thread for each new virtual display frame, holding the lock shared with
   * onPause and the stop-recording task.
   */
  @Override
  public synchronized void onFrameAvailable(SurfaceTexture st) {
    if (!mIsDrawing || mIsPaused) {
      // Even when nothing is drawn the frame is latched, so the producer's buffers are released
      // and the display keeps producing.
      st.updateTexImage();
    } else {
      drawFrame(st);
    }
  }

  /**
   * Reused 4x4 texture transform, filled from the SurfaceTexture each frame and shared by both
   * blits.
   */
  private final float[] mTempMatrix = new float[16];

  private void drawFrame(SurfaceTexture st) {
    // The output viewport uses the virtual display width and the SurfaceView's current height.
    int height = mSurfaceView.getHeight();
    try {
      mOutputGLSurface.makeCurrent();
      st.updateTexImage();
      st.getTransformMatrix(mTempMatrix);
      GLES20.glViewport(0, 0, mWidthPixels, height);
      mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);
      // The on-screen frame keeps the texture's timestamp unchanged.
      mOutputGLSurface.setPresentationTime(st.getTimestamp());
      if (!mOutputGLSurface.swapBuffers()) {
        GlUtil.checkGlError("swapBuffers");
      }

      // at high refresh rates only every other frame is recorded
      if (mIsRecording) {
        // Below 48 Hz every frame is recorded; otherwise only odd frame numbers are, so 60 Hz
        // records frames 1, 3, 5 and so on, about 30 per second.
        if (mDisplayFps < 48 || (mFrameNum & 1) != 0) {
          if (mEncoderGLSurface != null) {
            mEncoderGLSurface.makeCurrent();
            // The whole encoder surface is cleared to black before the frame is drawn into a
            // viewport of the video size.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
            mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);
            // Subtracting the stopped time keeps encoder timestamps continuous: a 5 s stop adds
            // 5000000000 ns to the delta, and later frames are stamped that much earlier.
            mEncoderGLSurface.setPresentationTime(st.getTimestamp() - mPresentationTimeDelta);
            if (!mEncoderGLSurface.swapBuffers()) {
              GlUtil.checkGlError("swapBuffers");
            }
          }
        }
      }
      // Counts only frames that completed without an exception.
      ++mFrameNum;
    } catch (RuntimeException e){
      // Any runtime failure in this frame rebuilds the whole display and GL pipeline.
      resetOpengl();
    }
  }

  /**
   * Clears a scissor rectangle, width by cellWidth and offset from the cell's left and bottom, to
   * dark red; nothing is drawn while bits 29 and 30 of frameNum are both zero, e.g. for any
   * frameNum below 536870912.
   */
  private static void drawExtra(long frameNum, int width, int cellWidth, int cellHeight) {
    // We "draw" with the scissor rect and clear calls.  Note this uses window coordinates.
    if ((frameNum >> 29) % 4 == 0) {
      return;
    }

    GLES20.glClearColor(0.78f, 0.0f, 0.0f, 1.0f);
    GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
    GLES20.glScissor(cellWidth/2, cellHeight-(int)(cellWidth*1.5), width, cellWidth);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
  }

  /**
   * Window on the virtual display that hosts the game wrapper; key events reaching it go to the
   * activity's handlers, and each override returns true so the dialog's default handling does not
   * run.
   */
  private class GamePresentation extends Presentation {

    public GamePresentation(Context context, Display display) {
      super(context, display);
    }

    @SuppressLint("Override") @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
      LanravoBaseNativeActivity.this.dispatchKeyEvent(event);
      return true;
    }

    @SuppressLint("Override") @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
      LanravoBaseNativeActivity.this.onKeyDown(keyCode, event);
      return true;
    }

    @SuppressLint("Override") @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
      LanravoBaseNativeActivity.this.onKeyUp(keyCode, event);
      return true;
    }

    @SuppressLint("Override") @Override
    public void onCreate(Bundle savedInstanceState) {
      // A view can have only one parent, so the wrapper is detached first, which also lets a
      // rebuilt presentation take it over from an earlier one.
      ViewParent parent = mGameViewHolder.getParent();
      if (parent instanceof ViewGroup) {
        ((ViewGroup)parent).removeView(mGameViewHolder);
      }

      this.setContentView(mGameViewHolder);

      // The wrapper is sized to the on-screen SurfaceView, with its top at zero.
      mGameViewHolder.setTop(0);
      mGameViewHolder.setBottom(mSurfaceView.getHeight());
      mGameViewHolder.setRight(mSurfaceView.getWidth());
      // Not cancelable, so a cancel request cannot dismiss it.
      setCancelable(false);
    }
  }

  /**
   * Detaches the stored view from its parent and sets it as content again; the view must still
   * have a ViewGroup parent at this point.
   */
  private void postSetContentView() {
    ViewGroup parent = (ViewGroup) mContentView.getParent();
    parent.removeView(mContentView);
    super.setContentView(mContentView);
  }

  private View mContentView;

  @Override
  public void setContentView(View view) {
    // The view is set now and again on a later turn of the calling thread's looper through
    // postSetContentView; new Handler() binds to the current thread, so this must be called on a
    // looper thread.
    mContentView = view;
    super.setContentView(mContentView);
    mContentView.invalidate();
    new android.os.Handler().postDelayed(
      (new Runnable() {
        public void run() {
          postSetContentView();
        }
      }), 0);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    // The layout params are not passed on; the view is handled as in the single-argument overload.
    setContentView(view);
  }

  @Override
  public void setContentView(int resourceId) {
    // Inflated with a null parent, so root layout params from the resource are dropped.
    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(resourceId, null);
    setContentView(view);
  }

  public View findViewByIdInternal(int id) {
    return super.findViewById(id);
  }

  public void setContentViewInternal(View view) {
    // Bypasses the overrides above, so the delayed re-set in setContentView does not happen.
    super.setContentView(view);
  }

    /// Replay Section
  private class ActivityBroadcastReceiver extends BroadcastReceiver {

    /**
     * Local broadcasts arrive on the UI thread; surface work is posted to the handler thread,
     * where the EGL core lives.
     */
    @Override
    public void onReceive(Context context, final Intent intent) {
      // A recording surface is ready
      if (intent.getAction()
          .equals("com.lanravo.replay.recording.new_recording_surface")) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            try {
              mRecordingSurface = intent.getParcelableExtra("surface");
              Point videoSize = intent.getParcelableExtra("surface_size");
              // keep the surface aspect ratio and round the height to a multiple of 16
              videoSize.y = (int) ((double) videoSize.x * mSurfaceView.getHeight()
                  / mSurfaceView.getWidth());
              // Example: width 720 on a 1080 by 2340 surface gives 720 * 2340 / 1080 = 1560, and
              // 1560 / 16 = 97.5 rounds to 98, so the height becomes 1568.
              videoSize.y = (int) Math.round(videoSize.y / 16.0) * 16;
              mVideoWidth = videoSize.x;
              mVideoHeight = videoSize.y;
              // Without an EGL core the surface stays in mRecordingSurface and setupOpenGL wraps
              // it later.
              if (mEglCore != null) {
                // Only one encoder surface is kept, so a previous one is released.
                if (mEncoderGLSurface != null)
                  mEncoderGLSurface.release();
                mEncoderGLSurface = new WindowSurface(mEglCore, mRecordingSurface, false);
                mRecordingSurface = null;
                mIsRecording = true;
              }
            } catch (RuntimeException e) {
              // Runtime failures, such as a missing size extra, are logged and not rethrown.
              ContraUtils.log("LanravoActivity", "e", e, "starting a replay recording");
            }
          }
        });
      } else if(intent.getAction()
          .equals("com.lanravo.replay.recording.stop_recording_service")){
        // A stop with no active recording is ignored.
        if (!mIsRecording) {
          return;
        }
        // Cleared on the UI thread at once so drawFrame stops using the encoder surface before it
        // is released on the handler thread.
        mIsRecording = false;
        handler.post(new Runnable() {
          @Override
          public void run() {
            // Holds the activity lock shared with onPause and onFrameAvailable while resetting the
            // timing and releasing the encoder surface.
            synchronized (LanravoBaseNativeActivity.this) {
              mPauseTime = 0L;
              mPresentationTimeDelta = 0L;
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

  private boolean isPortrait() {
    // Any requested orientation other than the four landscape values counts as portrait,
    // including unspecified.
    int orientation = getRequestedOrientation();
    return orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        && orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        && orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        && orientation != ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
  }

  /**
   * @return whether the orientation requested when the activity was created is portrait
   */
  public static boolean isPortraitOrientation() {
    return sIsPortraitOrientation;
  }
}

/*
 * Intercepts the Unity player's SurfaceView holder so that, when an intent turns recording on, the
 * player draws into an offscreen SurfaceTexture instead of the window. A handler thread owns an
 * EGL context. Each frame that reaches the texture is drawn onto the window surface, and while a
 * recording surface is set, every second frame is also drawn onto that surface. After the content
 * view is set, a wrapping holder is swapped into the SurfaceView by reflection and relays the
 * original surface callbacks. Recording start and stop orders arrive as local broadcasts. In
 * pass-through mode the wrapper hands the real surface straight to the player.
 */
package com.lanravo.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.lanravo.util.ContraUtils;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class UnityGameActivity extends UnityPlayerActivity {

    static final String TAG = "UnityGameActivity";
    /**
     * When mPassThru is true the player draws straight to the window; processIntent sets it from
     * the intent extra and onStop resets it after a recording stop. mIsDrawing gates frame drawing
     * between surface creation and destruction, and mIsExiting tells the next onStop to release GL
     * state.
     */
    boolean mPassThru = true, mIsDrawing, mIsExiting;
    IntentFilter mIntentFilter;
    BroadcastReceiver mBroadcastReceiver;
    private Handler mHandler;
    private LanravoSurfaceHolder mSurfaceHolder;
    private SurfaceView mSurfaceView;
    /**
     * Scratch buffer for the SurfaceTexture's 4x4 transform, reused on every frame on the handler
     * thread.
     */
    private float[] mTempMatrix = new float[16];
    private EglCore mEglCore;
    private Surface mSurfaceTextureSurface;
    private SurfaceTexture mSurfaceTexture;
    /**
     * mTextureId names the external texture behind mSurfaceTexture; mWidth and mHeight keep the
     * last size reported by surfaceChanged.
     */
    private int mTextureId, mWidth, mHeight;
    /**
     * mOutputSurface is the window's real surface. mRecordingSurface holds a recording surface
     * that arrived before the EGL core was known, until initOpenGL attaches it.
     */
    private Surface mOutputSurface, mRecordingSurface;
    private EGLSurface mOutputEGLSurface, mRecordingEGLSurface;
    private FullFrameRect mFrameBlit;
    private boolean mIsRecording;
    /**
     * Counts frames drawn to the window; its parity decides which frames are also recorded.
     */
    private int mFrameNum;
    private Point mRecordingSize;
    /**
     * Viewport size used when drawing to the recording surface, computed in setupRecordingSurface.
     */
    private int mVideoWidth, mVideoHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mBroadcastReceiver = new ActivityBroadcastReceiver();
        mIntentFilter = new IntentFilter("com.lanravo.replay.recording.new_recording_surface");
        mIntentFilter.addAction("com.lanravo.replay.recording.stop_recording_service");

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver
                (mBroadcastReceiver, mIntentFilter);
        // The mode is decided before super.onCreate, so the EGL core creation task is already
        // queued on the handler before the player's surface callbacks can queue initOpenGL behind
        // it.
        processIntent(getIntent());
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on the handler thread once the window surface exists. It wraps that surface in an EGL
     * window surface and makes it current, so the GL objects below belong to this context. The
     * blitter, texture and SurfaceTexture are built only when missing, so they survive window
     * surface recreation until releaseOpenGL discards them.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initOpenGL() {
        ContraUtils.log(TAG, "d", "OpenGL INITED");
        mOutputEGLSurface = mEglCore.createWindowSurface(mOutputSurface);

        mEglCore.makeCurrent(mOutputEGLSurface);

        if (mFrameBlit == null) {
            mFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            mTextureId = mFrameBlit.createTextureObject();
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1f);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            mSurfaceTexture = new SurfaceTexture(mTextureId);
            // Frame callbacks are delivered on mHandler, the thread that owns the EGL context, so
            // onFrameAvailable can draw directly.
            mSurfaceTexture.setOnFrameAvailableListener(mSurfaceHolder, mHandler);
            // The wrapper's getSurface hands this surface to the player in recording mode.
            mSurfaceTextureSurface = new Surface(mSurfaceTexture);
        }

        // Attaches a recording surface that came by broadcast before the EGL core was known.
        if (mRecordingSurface != null) {
            setupRecordingSurface(mRecordingSurface, mRecordingSize);
        }
    }

    /**
     * Releases the per-surface GL state on the handler thread but keeps the EGL core; onDestroy
     * releases the core separately. Nothing happens if the core was never created, as in a run
     * that stayed in pass-through mode.
     */
    private void releaseOpenGL() {
        if (mEglCore == null) return;

        ContraUtils.log(TAG, "d", "OpenGL RELEASED");
        if (mOutputEGLSurface != null) {
            mEglCore.releaseSurface(mOutputEGLSurface);
        }
        mOutputEGLSurface = null;

        if (mSurfaceTextureSurface != null) {
            mSurfaceTextureSurface.release();
        }
        mSurfaceTextureSurface = null;


        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        mSurfaceTexture = null;
        mTextureId = 0;

        if (mFrameBlit != null) {
            mFrameBlit.release(false);
        }
        mFrameBlit = null;

        if (mRecordingEGLSurface != null) {
            mEglCore.releaseSurface(mRecordingEGLSurface);
        }

        // The window surface is only forgotten, not released, because it belongs to the
        // SurfaceView.
        mOutputSurface = null;
        mRecordingEGLSurface = null;
    }

    /**
     * Depth-first search that returns the first SurfaceView found in child order, or null if there
     * is none.
     */
    private SurfaceView findSurfaceView(View root) {
        if (root instanceof SurfaceView) {
            return (SurfaceView) root;
        }

        if (root instanceof ViewGroup) {
            ViewGroup grp = (ViewGroup) root;
            for (int index = 0; index < grp.getChildCount(); index++) {
                SurfaceView sf = findSurfaceView(grp.getChildAt(index));
                if (sf != null) {
                    return sf;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the SurfaceView's private holder field with a LanravoSurfaceHolder. Callbacks
     * already registered on the real holder, such as the player's, are moved onto the wrapper, and
     * the wrapper registers itself on the real holder, so every surface event passes through the
     * wrapper first. A reflection failure is only printed, and because the field is set last, the
     * view then keeps its own holder.
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    private void setupSurfaceView() {
        View rootView = this.findViewById(android.R.id.content);
        Log.v(TAG, "SETUP SURFACE");
        mSurfaceView = findSurfaceView(rootView);
        // Without a SurfaceView nothing is intercepted and the player draws directly.
        if (mSurfaceView != null) {
            try {
                SurfaceHolder.Callback[] surfaceCallbacks;
                Field field = SurfaceView.class.getDeclaredField("mSurfaceHolder");
                field.setAccessible(true);
                SurfaceHolder holder = (SurfaceHolder) field.get(mSurfaceView);
                mSurfaceHolder = new LanravoSurfaceHolder(holder);
                Method method = SurfaceView.class.getDeclaredMethod("getSurfaceCallbacks");
                method.setAccessible(true);
                surfaceCallbacks = (SurfaceHolder.Callback[]) method.invoke(mSurfaceView);
                for (SurfaceHolder.Callback callback : surfaceCallbacks) {
                    holder.removeCallback(callback);
                    mSurfaceHolder.addCallback(callback);
                }
                holder.addCallback(mSurfaceHolder);
                field.set(mSurfaceView, mSurfaceHolder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the handler thread. Replaces any earlier recording EGL surface and derives the video
     * height from the requested width and the view's aspect ratio. The result is written back into
     * the caller's Point.
     */
    private void setupRecordingSurface(Surface surface, Point surfaceSize) {

        ContraUtils.log(TAG, "d", "Recording STARTED");

        if (mRecordingEGLSurface != null) mEglCore.releaseSurface(mRecordingEGLSurface);

        mRecordingEGLSurface = mEglCore.createWindowSurface(surface);


        // Worked example: a width of 720 on a 1920x1080 view gives 720*1080/1920 = 405.
        surfaceSize.y = (int) ((double) surfaceSize.x * mSurfaceView.getHeight() / mSurfaceView.getWidth());

        // Round the video height to the nearest multiple of 16.
        surfaceSize.y = (int) Math.round(surfaceSize.y / 16d) * 16;

        // Continuing the example, 405/16 = 25.3125 rounds to 25, so the height becomes 400. The
        // video is then drawn at 720x400.
        mVideoWidth = surfaceSize.x;
        mVideoHeight = surfaceSize.y;

        // Clears the pending surface so a later initOpenGL does not attach it again.
        mRecordingSurface = null;
        mIsRecording = true;
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Each setContentView variant re-runs the interception, because the new content may hold a
        // new SurfaceView.
        setupSurfaceView();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupSurfaceView();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Tries once more after the content is in place if neither setContentView call found a
        // SurfaceView.
        if (mSurfaceView == null) {
            setupSurfaceView();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    private void processIntent(Intent intent) {
        // A missing or false extra means pass-through.
        mPassThru = !intent.getBooleanExtra("com.lanravo.sdk.RECORD_REPLAY", false);
        ContraUtils.log(TAG, "d", "Intent PROCESSED: PassThru: " + ((mPassThru) ? "TRUE" : "FALSE"));

        if (!mPassThru) {
            // The handler thread is created once and kept. The EGL core is created on it only if
            // absent, so a repeated intent reuses the existing one. FLAG_RECORDABLE asks for a
            // config that a recording surface can use.
            if (mHandler == null) {
                HandlerThread thread = new HandlerThread("com.lanravo.LanravoActivity");
                thread.start();
                mHandler = new Handler(thread.getLooper());
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEglCore == null)
                        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Only the first onStop after a stop broadcast acts. It releases per-surface GL state on
        // the handler and drops back to pass-through; mIsExiting is cleared either way.
        if (mIsExiting) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    releaseOpenGL();
                }
            });
            mPassThru = true;
        }
        mIsExiting = false;

        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
        // The GL resources and the EGL core are released on the handler thread that owns them, which
        // then quits.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    releaseOpenGL();
                    if (mEglCore != null)
                        mEglCore.release();
                    mEglCore = null;
                    // Quitting the looper ends the handler thread after this last task.
                    mHandler.getLooper().quit();
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

    /**
     * Does nothing in pass-through mode. A new recording surface is set up on the handler thread,
     * or parked for initOpenGL while mEglCore still reads null here. A stop order releases only
     * the recording EGL surface and leaves the rest to the next onStop.
     */
    private class ActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPassThru) return;
            if (intent.getAction().equals("com.lanravo.replay.recording.new_recording_surface")) {
                final Surface surface = intent.getParcelableExtra("surface");
                final Point size = intent.getParcelableExtra("surface_size");
                // mEglCore is written on the handler thread. A parked surface is attached by
                // initOpenGL once the window surface is created.
                if (mEglCore == null) {
                    mRecordingSurface = surface;
                    mRecordingSize = size;
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setupRecordingSurface(surface, size);
                    }
                });
            } else if (intent.getAction().equals("com.lanravo.replay.recording.stop_recording_service")) {
                if (!mIsRecording) return;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRecordingEGLSurface != null)
                            mEglCore.releaseSurface(mRecordingEGLSurface);
                        mRecordingEGLSurface = null;
                    }
                });
                ContraUtils.log(TAG, "d", "Recording STOPPED");
                // Cleared here, before the posted release runs, so onFrameAvailable stops drawing
                // to the recording surface at once.
                mIsRecording = false;
                mIsExiting = true;
            }
        }
    }

    /**
     * Stands in for the SurfaceView's holder. Most calls go straight to the real holder;
     * getSurface and the surface events are where the two modes differ. As the real holder's
     * callback it receives surface events, prepares GL on the handler thread in recording mode,
     * and then forwards the events to its own callback list. As the frame listener it draws each
     * new texture frame.
     */
    class LanravoSurfaceHolder implements SurfaceHolder, SurfaceHolder.Callback,
            SurfaceTexture.OnFrameAvailableListener {

        /**
         * Every access locks this list, because it is changed and iterated from different threads.
         */
        final ArrayList<SurfaceHolder.Callback> mCallbacks
                = new ArrayList<SurfaceHolder.Callback>();

        SurfaceHolder mTarget;

        LanravoSurfaceHolder(SurfaceHolder sf) {
            mTarget = sf;
        }

        public void addCallback(Callback callback) {
            synchronized (mCallbacks) {
                // Duplicates are ignored, so a callback that is added twice is still called only
                // once per event.
                if (!mCallbacks.contains(callback)) {
                    mCallbacks.add(callback);
                }
            }
        }

        public void removeCallback(Callback callback) {
            synchronized (mCallbacks) {
                mCallbacks.remove(callback);
            }
        }

        public boolean isCreating() {
            return mTarget.isCreating();
        }

        public void setType(int type) {
            mTarget.setType(type);
        }

        public void setFixedSize(int width, int height) {
            mTarget.setFixedSize(width, height);
        }

        public void setSizeFromLayout() {
            mTarget.setSizeFromLayout();
        }

        public void setFormat(int format) {
            mTarget.setFormat(format);
        }

        public void setKeepScreenOn(boolean screenOn) {
            mTarget.setKeepScreenOn(screenOn);
        }

        public Canvas lockCanvas() {
            return mTarget.lockCanvas();
        }

        public Canvas lockCanvas(Rect dirty) {
            return mTarget.lockCanvas(dirty);
        }

        public void unlockCanvasAndPost(Canvas canvas) {
            mTarget.unlockCanvasAndPost(canvas);
        }

        public Rect getSurfaceFrame() {
            return mTarget.getSurfaceFrame();
        }

        public Surface getSurface() {
            // In recording mode the player gets the SurfaceTexture's surface, so its frames land
            // in the texture. That surface stays null until initOpenGL has run.
            if (mPassThru) {
                return mTarget.getSurface();
            } else {
                return mSurfaceTextureSurface;
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
            ContraUtils.log(TAG, "d", "Surface CREATED");
            // The real window surface is captured here, for initOpenGL to wrap.
            mOutputSurface = mTarget.getSurface();
            mIsDrawing = true;
            if (mPassThru) {
                postSurfaceCreated();
            } else {
                // In recording mode the callbacks are told only after initOpenGL has built the
                // texture surface, so a player that calls getSurface in its callback receives it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        initOpenGL();
                        postSurfaceCreated();
                    }
                });
            }
        }

        public void surfaceChanged(SurfaceHolder holder, final int format, final int width, final int height) {
            ContraUtils.log(TAG, "d", "Surface CHANGED");
            if (mPassThru) {
                postSurfaceChanged(format, width, height);
            } else {
                mHandler.post(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        if (mSurfaceTexture != null) {
                            // The texture's buffer size follows the window size, so the player
                            // renders at the window's resolution.
                            mSurfaceTexture.setDefaultBufferSize(width, height);
                        }
                        mWidth = width;
                        mHeight = height;
                        postSurfaceChanged(format, width, height);
                        // The texture is missing when recording was switched on after this surface
                        // was created in pass-through mode.
                        if (mSurfaceTexture != null)
                            mSurfaceTexture.setOnFrameAvailableListener(LanravoSurfaceHolder.this, mHandler);
                    }
                });
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void surfaceDestroyed(SurfaceHolder holder) {
            ContraUtils.log(TAG, "d", "Surface DESTROYED");
            // In recording mode the callbacks are called synchronously here rather than posted, so
            // they run before this method returns. The window EGL surface is released later on the
            // handler thread.
            if (mPassThru) {
                postSurfaceDestroyed();
            } else {
                // Frame delivery stops before the window EGL surface is released on the handler
                // thread. There is no texture if the surface was created in pass-through mode.
                if (mSurfaceTexture != null)
                    mSurfaceTexture.setOnFrameAvailableListener(null, mHandler);
                mIsDrawing = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOutputEGLSurface != null)
                            mEglCore.releaseSurface(mOutputEGLSurface);
                        mOutputEGLSurface = null;
                    }
                });

                synchronized (mCallbacks) {
                    for (SurfaceHolder.Callback callback : mCallbacks) {
                        callback.surfaceDestroyed(mSurfaceHolder);
                    }
                }
            }
        }

        private void postSurfaceCreated() {
            // Posted to the UI thread, where SurfaceView normally delivers its callbacks, because
            // this may be called from the handler thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mCallbacks) {
                        for (SurfaceHolder.Callback callback : mCallbacks) {
                            callback.surfaceCreated(mSurfaceHolder);
                        }
                    }
                }
            });
        }

        private void postSurfaceChanged(final int format, final int width, final int height) {
            // Uses the view's queue, which also runs on the UI thread, so these callbacks are
            // ordered with the created and destroyed events.
            mSurfaceView.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mCallbacks) {
                        for (SurfaceHolder.Callback callback : mCallbacks) {
                            callback.surfaceChanged(LanravoSurfaceHolder.this, format, width, height);
                        }
                    }
                }
            });
        }

        private void postSurfaceDestroyed() {
            mIsDrawing = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mCallbacks) {
                        for (SurfaceHolder.Callback callback : mCallbacks) {
                            callback.surfaceDestroyed(LanravoSurfaceHolder.this);
                        }
                    }
                }
            });
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            if (mIsDrawing && mOutputEGLSurface != null) {
                mEglCore.makeCurrent(mOutputEGLSurface);
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mTempMatrix);
                GLES20.glViewport(0, 0, mSurfaceView.getMeasuredWidth(), mSurfaceView.getMeasuredHeight());
                mFrameBlit.drawFrame(mTextureId, mTempMatrix);
                // The texture's timestamp becomes the presentation time of the recorded frame.
                long timestamp = mSurfaceTexture.getTimestamp();

                mEglCore.swapBuffers(mOutputEGLSurface);
                // Only even counts are recorded. For example, of frames 0 to 5, frames 0, 2 and 4
                // reach the video, which halves the recorded frame rate.
                if (mIsRecording && mFrameNum % 2 == 0 && mRecordingEGLSurface != null) {
                    mEglCore.makeCurrent(mRecordingEGLSurface);
                    // The window viewport uses the view's measured size, while the recording uses
                    // the computed video size, such as 720x400 in the example above.
                    GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
                    mFrameBlit.drawFrame(mTextureId, mTempMatrix);
                    mEglCore.setPresentationTime(mRecordingEGLSurface, timestamp);
                    mEglCore.swapBuffers(mRecordingEGLSurface);
                }
                mFrameNum++;
            }
        }
    }
}

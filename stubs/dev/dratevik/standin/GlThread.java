/*
 * Stand-in for Android's GL thread under Robolectric: no GPU or EGL runs here, so this shadow of
 * GLSurfaceView keeps the renderer instead of starting a thread. After onResume it calls
 * onSurfaceCreated and onSurfaceChanged (the view's size) once, and onDrawFrame on each
 * requestRender, all posted to the main looper. Robolectric's own GLES20 shadow answers the GL
 * calls.
 */
package dev.dratevik.standin;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class GlThread extends ShadowSurfaceView {
    @RealObject private GLSurfaceView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private GLSurfaceView.Renderer renderer;
    private boolean resumed;
    private boolean created;
    private boolean pending;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int mode) {
    }

    @Implementation
    protected void onResume() {
        // Like a context lost on pause, the surface is created again on each resume.
        resumed = true;
        created = false;
        requestRender();
    }

    @Implementation
    protected void onPause() {
        resumed = false;
    }

    @Implementation
    protected void requestRender() {
        if (!resumed || pending) return;
        pending = true;
        main.post(() -> {
            pending = false;
            if (!resumed) return;
            if (!created) {
                created = true;
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
            }
            renderer.onDrawFrame(null);
        });
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }
}

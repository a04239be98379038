/*
 * Runs the globe scene as a full-screen, non-interactive screen saver. The scene view is created
 * when the dream is attached to its window. It starts when dreaming begins, and stop is called
 * when dreaming ends and again on detach, after which the scene is dropped.
 */
package dev.dratevik.launcher;

import android.service.dreams.DreamService;

public final class GlobeDream extends DreamService {
    private GlobeScene scene;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setFullscreen(true);
        setInteractive(false);
        scene = new GlobeScene(this);
        setContentView(scene);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        scene.start();
    }

    @Override
    public void onDreamingStopped() {
        // The guard covers a scene that was never created or was already dropped on detach.
        if (scene != null) scene.stop();
        super.onDreamingStopped();
    }

    @Override
    public void onDetachedFromWindow() {
        if (scene != null) {
            scene.stop();
            scene = null;
        }
        super.onDetachedFromWindow();
    }
}

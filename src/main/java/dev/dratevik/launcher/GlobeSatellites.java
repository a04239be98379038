/*
 * Draws up to three satellite markers with fading trails over the globe using GLES 2.0. draw
 * rebuilds a cached table of orbit samples only when the ten-second step or the orbits array
 * changes. drawTrack then interpolates the current marker, projects each sample through project
 * into clip space, and streams line pairs and one point through a single shared vertex buffer.
 * Scratch arrays and the buffer are reused on every call, and all calls need a current GL context.
 */
package dev.dratevik.launcher;

import android.content.res.AssetManager;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class GlobeSatellites {

    private static final int SAMPLES = 20;
    private static final long STEP = 10_000L;
    private static final float HEAD_OPACITY = .58f;
    /**
     * One RGB colour per satellite; its length fixes how many orbits draw reads, so the orbits
     * array needs at least three entries.
     */
    private static final float[][] COLORS = {
            {.24f, .78f, .91f},
            {.94f, .54f, .69f},
            {.95f, .75f, .44f}
    };
    /**
     * Vertex z carries opacity rather than depth, because positions arrive already in clip space.
     */
    private static final String VERTEX = "attribute vec3 aPosition; uniform float uSize;"
            + "varying mediump float vOpacity; void main() { gl_Position = vec4(aPosition.xy,0.0,1.0);"
            + "vOpacity = aPosition.z; gl_PointSize = uSize; }";

    private final int program;
    private final int position;
    private final int pointMode;
    private final int size;
    private final int color;
    /**
     * 480 bytes make 120 floats, enough for 19 trail segments of two three-float vertices (114
     * floats); the marker reuses the buffer afterwards.
     */
    private final FloatBuffer vertices = ByteBuffer.allocateDirect(SAMPLES * 3 * 8)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    private final float[][][] tracks = new float[COLORS.length][SAMPLES][];
    private final float[] marker = new float[3];
    private final float[] view = new float[3];
    private final float[] dot = new float[2];
    private final float[] first = new float[2];
    private final float[] second = new float[2];
    private GlobeOrbit[] lastOrbits;
    /**
     * Long.MIN_VALUE never equals a floored time, so the first draw always builds the tracks.
     */
    private long trackStart = Long.MIN_VALUE;

    GlobeSatellites(AssetManager assets) throws IOException {
        program = GlobeRenderer.link(VERTEX, GlobeRenderer.readShader(assets, "sky/satellites.frag"));
        position = GLES20.glGetAttribLocation(program, "aPosition");
        pointMode = GLES20.glGetUniformLocation(program, "uPoint");
        size = GLES20.glGetUniformLocation(program, "uSize");
        color = GLES20.glGetUniformLocation(program, "uColor");
    }

    boolean draw(GlobeOrbit[] orbits, long now, GlobeCamera camera, float[] frame,
                 int width, int height) {
        // Floors now to the step; now 123_456 gives trackTime 120_000 and fraction 0.3456.
        long trackTime = now - now % STEP;
        // Orbits are compared by reference, so a new array with equal contents still forces a
        // rebuild.
        if (trackTime != trackStart || lastOrbits != orbits) {
            trackStart = trackTime;
            lastOrbits = orbits;
            for (int satellite = 0; satellite < tracks.length; satellite++) {
                GlobeOrbit orbit = orbits[satellite];
                // usableAt is checked once, at now; a false result nulls the whole track so
                // drawTrack skips it.
                boolean usable = orbit != null && orbit.usableAt(now);
                // Sample 0 lies one step ahead, sample 1 at the step start, the rest trail behind.
                for (int sample = 0; sample < SAMPLES; sample++)
                    tracks[satellite][sample] = usable
                            ? orbit.worldAt(trackTime + (1 - sample) * STEP)
                            : null;
            }
        }

        float fraction = (now - trackTime) / (float) STEP;
        GLES20.glUseProgram(program);
        // At 1920 by 1080, min(1080, 1440) * 20 / 1080 = 20 px; the size never drops below 8.
        GLES20.glUniform1f(size, Math.max(8f, Math.min(height, width * .75f) * 20f / 1080f));
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnableVertexAttribArray(position);
        boolean drawn = false;
        for (int satellite = 0; satellite < tracks.length; satellite++) {
            // Uses |= so every track is drawn, even after one has reported output.
            drawn |= drawTrack(tracks[satellite], COLORS[satellite], fraction, camera, frame,
                    width, height);
        }
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisable(GLES20.GL_BLEND);
        return drawn;
    }

    private boolean drawTrack(float[][] track, float[] rgb, float fraction, GlobeCamera camera,
                              float[] frame, int width, int height) {
        if (track[1] == null || track[0] == null) return false;
        for (int component = 0; component < marker.length; component++) {
            // Blends from the step start (sample 1) toward one step ahead (sample 0) to get the
            // present position.
            marker[component] = track[1][component]
                    + (track[0][component] - track[1][component]) * fraction;
        }
        boolean markerUsable = project(marker, camera, frame, width, height, dot);
        vertices.clear();
        float[] previous = first;
        float[] current = second;
        // The trail starts at the marker, so its first segment runs from the marker to sample 1.
        System.arraycopy(dot, 0, previous, 0, 2);
        boolean previousUsable = markerUsable;
        float previousOpacity = HEAD_OPACITY;
        for (int sample = 1; sample < SAMPLES; sample++) {
            boolean currentUsable = project(track[sample], camera, frame, width, height, current);
            // Sample 1 at fraction 0 gives 0/18 and full HEAD_OPACITY; sample 19 reaches 18/18 and
            // opacity 0. The squared fade drops quadratically, and fraction slides the whole trail
            // as the step advances.
            float trailPosition = (sample - 1 + fraction) / (SAMPLES - 2f);
            float fade = Math.max(0f, 1f - trailPosition);
            float opacity = HEAD_OPACITY * fade * fade;
            // Both ends must project in front of the globe and at least one must be on screen, so
            // a segment crossing the edge still draws.
            if (previousUsable && currentUsable && (onScreen(previous) || onScreen(current))) {
                put(previous, previousOpacity);
                put(current, opacity);
            }
            // Swapping the scratch arrays makes the current point the next segment's start without
            // allocating.
            float[] swap = previous;
            previous = current;
            current = swap;
            previousUsable = currentUsable;
            previousOpacity = opacity;
        }

        int vertexCount = vertices.position() / 3;
        GLES20.glUniform3fv(color, 1, rgb, 0);
        if (vertexCount > 0) drawVertices(GLES20.GL_LINES, vertexCount, false);
        boolean markerOnScreen = markerUsable && onScreen(dot);
        if (markerOnScreen) {
            vertices.clear();
            put(dot, 1f);
            drawVertices(GLES20.GL_POINTS, 1, true);
        }
        return vertexCount > 0 || markerOnScreen;
    }

    private void put(float[] point, float opacity) {
        vertices.put(point[0]).put(point[1]).put(opacity);
    }

    private void drawVertices(int mode, int count, boolean points) {
        // flip sets the limit to what was written and the position to 0, where
        // glVertexAttribPointer begins reading.
        vertices.flip();
        GLES20.glUniform1i(pointMode, points ? 1 : 0);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glDrawArrays(mode, 0, count);
    }

    private boolean project(float[] orbitPoint, GlobeCamera camera, float[] frame,
                            int width, int height, float[] clip) {
        if (orbitPoint == null) return false;
        view[0] = GlobeCamera.dot(camera.east, orbitPoint);
        view[1] = GlobeCamera.dot(camera.north, orbitPoint);
        view[2] = GlobeCamera.dot(camera.front, orbitPoint);
        if (GlobeOrbit.isOccluded(view)) return false;
        float focal = frame[3];
        // Perspective scale is the focal length in frame[3] over the distance from a camera
        // DISTANCE along front. The pixel result, offset by frame[0] and frame[1], is mapped to
        // -1..1, so x = width / 2 becomes 0.
        float projectionScale = focal / (GlobeCamera.DISTANCE - view[2]);
        clip[0] = 2f * (frame[0] + view[0] * projectionScale) / width - 1f;
        clip[1] = 2f * (frame[1] + view[1] * projectionScale) / height - 1f;
        return true;
    }

    private static boolean onScreen(float[] point) {
        return Math.abs(point[0]) <= 1f && Math.abs(point[1]) <= 1f;
    }
}

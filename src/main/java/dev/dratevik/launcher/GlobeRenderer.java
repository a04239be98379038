/*
 * Each frame is drawn back to front: near-black clear, stars, the Milky Way when wishOpacity is
 * above zero, the moon, the globe, the sun's glare and then the satellites. The camera for that
 * frame comes from the running arrival if there is one, otherwise from the turn, otherwise
 * GlobeCamera.HOME. The setters only write volatile fields, and onDrawFrame reads each one once
 * per frame. onSurfaceCreated builds the programs and the three fixed textures for each new
 * context, while the day map is loaded lazily in onDrawFrame whenever the wanted month or
 * resolution differs from what the DAY unit holds.
 */
package dev.dratevik.launcher;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the sky, the moon, the lit globe, the sun's glare and the satellites. Setters run on the
 * main thread and are read on the GL thread; the arrival ends with one listener call per token.
 */
final class GlobeRenderer implements GLSurfaceView.Renderer {
    /**
     * Called from onDrawFrame, so on the GL thread, once for each token whose arrival runs its
     * full duration.
     */
    interface Listener {
        void onArrived(long token);
    }

    /**
     * Shared by the globe, Milky Way and glare programs, which set no transform of their own: the
     * quad corners go straight to clip space and the fragment shaders do the per-pixel work.
     */
    static final String QUAD_VERTEX =
            "attribute vec2 aPosition;void main() { gl_Position = vec4(aPosition, 0.0, 1.0); }";
    // Texture units: the day map, the clouds, the moon's surface (GlobeMoon reads unit 2) and the
    // Milky Way. Each texture stays bound on its own unit.
    private static final int DAY = 0;
    private static final int CLOUDS = 1;
    private static final int MOON = 2;
    private static final int MILKY_WAY = 3;

    private final AssetManager assets;
    private final Listener listener;
    /** Four full-screen corners in triangle-strip order. */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(8 * Float.BYTES)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(new float[] {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    /**
     * Indexed by the unit constants, so textures[unit] is the texture name that load binds on that
     * unit.
     */
    private final int[] textures = new int[4];
    /**
     * Output of GlobeSun.project: the glare centre's two coordinates, overwritten every frame
     * rather than allocated.
     */
    private final float[] glare = new float[2];

    /**
     * Uptime millis when the turn began; a negative value means no turn, and the camera stays at
     * home once any arrival is done.
     */
    private volatile long turnStarted = -1L;
    /**
     * The Milky Way pass runs only while this is above zero, and the value becomes that pass's
     * opacity.
     */
    private volatile float wishOpacity;
    private volatile long visibleSince = -1L;
    /** 0 until the first month is set. */
    private volatile int month;
    private volatile GlobeOrbit[] orbits;
    /**
     * Written on the GL thread at the end of each frame and read by areSatellitesVisible, so it
     * describes the last frame drawn.
     */
    private volatile boolean satellitesVisible;

    /**
     * These programs and helpers belong to one GL context and are rebuilt in onSurfaceCreated.
     */
    private GlobeStars stars;
    private GlobeMoon moon;
    private GlobeSatellites satellites;
    private int globe;
    private int milkyWay;
    private int sunGlare;
    // Attribute and uniform locations, looked up once per context as GlobeMoon and GlobeStars do.
    private int globePosition;
    private int globeFrame;
    private int globeEast;
    private int globeNorth;
    private int globeFront;
    private int globeSun;
    private int globeCloudOffset;
    private int milkyWayPosition;
    private int milkyWayFrame;
    private int milkyWaySkyToView;
    private int milkyWayOpacity;
    private int glarePosition;
    private int glareFrame;
    private int glareCentre;
    private int width;
    private int height;
    private boolean highResolution;
    /**
     * What the DAY unit holds now; onDrawFrame compares these with month and highResolution to
     * decide whether to reload.
     */
    private int loadedMonth;
    private boolean loadedHighResolution;
    /**
     * The last visibleSince token seen, the uptime its arrival began (or -1), and whether
     * onArrived has fired for it; arrived is what keeps the call to once per token.
     */
    private long arrivalToken = -1L;
    private long arrivalStarted = -1L;
    private boolean arrived;

    GlobeRenderer(AssetManager assets, Listener listener) {
        this.assets = assets;
        this.listener = listener;
    }

    void setMotion(long turnStarted, float wishOpacity) {
        this.turnStarted = turnStarted;
        this.wishOpacity = wishOpacity;
    }

    /** A new token starts a new arrival at the next frame; -1 ends it. */
    void setVisibleSince(long token) {
        visibleSince = token;
    }

    /**
     * A change takes effect on the next frame, which reloads the day map on the GL thread.
     */
    void setMonth(int month) {
        this.month = month;
    }

    /**
     * The array is kept by reference and read again on every frame; null keeps the satellites
     * undrawn.
     */
    void setOrbits(GlobeOrbit[] orbits) {
        this.orbits = orbits;
    }

    boolean areSatellitesVisible() {
        return satellitesVisible;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Any unreadable asset is rethrown as an unchecked exception, so it surfaces on the GL
        // thread.
        try {
            stars = new GlobeStars(assets);
            moon = new GlobeMoon(assets);
            satellites = new GlobeSatellites(assets);
            globe = link(QUAD_VERTEX, readShader(assets, "sky/globe.frag"));
            // glUniform calls act on the current program, so each program is made current before
            // its sampler units are set; the units never change, so they are set once per context.
            GLES20.glUseProgram(globe);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(globe, "uDay"), DAY);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(globe, "uClouds"), CLOUDS);
            globePosition = GLES20.glGetAttribLocation(globe, "aPosition");
            globeFrame = GLES20.glGetUniformLocation(globe, "uFrame");
            globeEast = GLES20.glGetUniformLocation(globe, "uEast");
            globeNorth = GLES20.glGetUniformLocation(globe, "uNorth");
            globeFront = GLES20.glGetUniformLocation(globe, "uFront");
            globeSun = GLES20.glGetUniformLocation(globe, "uSun");
            globeCloudOffset = GLES20.glGetUniformLocation(globe, "uCloudOffset");
            milkyWay = link(QUAD_VERTEX, readShader(assets, "sky/milky-way.frag"));
            GLES20.glUseProgram(milkyWay);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(milkyWay, "uMilkyWay"), MILKY_WAY);
            milkyWayPosition = GLES20.glGetAttribLocation(milkyWay, "aPosition");
            milkyWayFrame = GLES20.glGetUniformLocation(milkyWay, "uFrame");
            milkyWaySkyToView = GLES20.glGetUniformLocation(milkyWay, "uSkyToView");
            milkyWayOpacity = GLES20.glGetUniformLocation(milkyWay, "uOpacity");
            sunGlare = link(QUAD_VERTEX, readShader(assets, "sky/glare.frag"));
            glarePosition = GLES20.glGetAttribLocation(sunGlare, "aPosition");
            glareFrame = GLES20.glGetUniformLocation(sunGlare, "uFrame");
            glareCentre = GLES20.glGetUniformLocation(sunGlare, "uGlare");
            // All four names are made here, but the DAY texture stays empty until the first frame
            // loads it.
            GLES20.glGenTextures(textures.length, textures, 0);
            load(CLOUDS, "earth/clouds.webp");
            load(MOON, "sky/moon.webp");
            load(MILKY_WAY, "sky/milky-way.webp");
        } catch (IOException error) {
            throw new IllegalStateException("Could not load the globe's assets", error);
        }
        // A new context has no day map yet.
        loadedMonth = 0;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
        // The device's texture size limit and the surface size decide the day map's resolution; a
        // change here makes the next frame reload it.
        int[] maximum = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maximum, 0);
        highResolution = GlobeEarth.useHighResolution(width, height, maximum[0]);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Animations run on uptime, which wall-clock changes do not move; the sky's positions use
        // the wall clock.
        long uptime = SystemClock.uptimeMillis();
        long now = System.currentTimeMillis();
        // Month 0 means setMonth has not been called yet and falls back to
        // GlobeEarth.FALLBACK_MONTH.
        int wanted = month == 0 ? GlobeEarth.FALLBACK_MONTH : month;
        if (wanted != loadedMonth || highResolution != loadedHighResolution) {
            try {
                load(DAY, GlobeEarth.dayMap(wanted, highResolution));
            } catch (IOException error) {
                throw new IllegalStateException("Could not load the day map", error);
            }
            loadedMonth = wanted;
            loadedHighResolution = highResolution;
        }

        // Read once, so the comparison, the start time and the listener call all use the same
        // token.
        long token = visibleSince;
        // A new token restarts the arrival from this frame's uptime; a token of -1 clears it, so
        // no arrival runs and the turn or home camera applies.
        if (token != arrivalToken) {
            arrivalToken = token;
            arrivalStarted = token < 0L ? -1L : uptime;
            arrived = false;
        }
        // Four values sent as a vec4 to every pass; during an arrival, frame[1] is replaced with
        // the moving centre.
        float[] frame = GlobeCamera.frame(width, height);
        GlobeCamera camera = GlobeCamera.HOME;
        long turn = turnStarted;
        // An unfinished arrival takes precedence over the turn; after onArrived fires, the same
        // token skips this branch on every later frame.
        if (arrivalStarted >= 0L && !arrived) {
            long elapsed = uptime - arrivalStarted;
            float progress = GlobeCamera.easeOut(elapsed, GlobeCamera.ARRIVAL_DURATION);
            camera = GlobeCamera.arriving(progress);
            frame[1] = GlobeCamera.centerY(height, progress);
            // The frame on which elapsed first reaches ARRIVAL_DURATION fires the listener before
            // it is drawn; for example, with frames at 0, 16 and 32 ms and a 20 ms duration, the
            // call happens on the third frame.
            if (elapsed >= GlobeCamera.ARRIVAL_DURATION) {
                arrived = true;
                listener.onArrived(token);
            }
        } else if (turn >= 0L) {
            camera = GlobeCamera.turnAt(uptime - turn);
        }

        GLES20.glClearColor(0.008f, 0.008f, 0.012f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        stars.draw(now, camera, frame, width, height);
        float wish = wishOpacity;
        if (wish > 0f) {
            GLES20.glUseProgram(milkyWay);
            GLES20.glUniform4fv(milkyWayFrame, 1, frame, 0);
            GLES20.glUniformMatrix3fv(milkyWaySkyToView, 1, false,
                    GlobeAstronomy.starMatrix(now, camera), 0);
            GLES20.glUniform1f(milkyWayOpacity, wish);
            // Additive blending adds the Milky Way's light, scaled by its alpha, on top of the
            // stars.
            drawQuad(milkyWayPosition, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        }
        // One sun direction serves the moon, the globe's lighting and the glare, so all three
        // agree within a frame.
        float[] sun = GlobeSun.direction(now);
        moon.draw(now, sun, camera, frame, width, height, quad);

        GLES20.glUseProgram(globe);
        GLES20.glUniform4fv(globeFrame, 1, frame, 0);
        GLES20.glUniform3fv(globeEast, 1, camera.east, 0);
        GLES20.glUniform3fv(globeNorth, 1, camera.north, 0);
        GLES20.glUniform3fv(globeFront, 1, camera.front, 0);
        GLES20.glUniform3fv(globeSun, 1, sun, 0);
        GLES20.glUniform1f(globeCloudOffset, GlobeEarth.cloudOffset(now));
        // Ordinary alpha blending lets the globe cover the moon and stars wherever its alpha is 1.
        drawQuad(globePosition, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // project fills glare with the centre and returns a weight; the weight rides in the third
        // component of uGlare, and a weight of zero or less skips the pass.
        float weight = GlobeSun.project(camera.direction(sun), frame, width, height, glare);
        if (weight > 0f) {
            GLES20.glUseProgram(sunGlare);
            GLES20.glUniform4fv(glareFrame, 1, frame, 0);
            GLES20.glUniform3f(glareCentre, glare[0], glare[1], weight);
            // The glare is added onto everything drawn so far.
            drawQuad(glarePosition, GLES20.GL_ONE, GLES20.GL_ONE);
        }

        GlobeOrbit[] current = orbits;
        // With no orbits yet, the && skips the draw and reports the satellites as not visible.
        satellitesVisible = current != null
                && satellites.draw(current, now, camera, frame, width, height);
    }

    /** Draws the full-screen quad with the current program, its aPosition at position. */
    private void drawQuad(int position, int source, int destination) {
        // Blending is switched on only for this draw and off again afterwards, so later draws
        // start with it off.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(source, destination);
        GLES20.glEnableVertexAttribArray(position);
        // glVertexAttribPointer reads from the buffer's current position, and the put in the
        // field's initializer left it at 8, the end; rewinding makes each draw start at the first
        // corner.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /** Decodes an asset into the texture of the given unit and leaves it bound there. */
    private void load(int unit, String path) throws IOException {
        Bitmap bitmap;
        try (InputStream input = assets.open(path)) {
            bitmap = BitmapFactory.decodeStream(input);
        }
        // decodeStream gives null for data it cannot decode; turning that into an IOException lets
        // callers handle it on the same path as a missing asset.
        if (bitmap == null) throw new IOException("Could not decode " + path);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        // Binding the unit's own name means a reload, such as a new month's day map, replaces the
        // image in the same texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        // No mipmaps are made, so the minifying filter must not be a mipmap filter, or GL ES
        // treats the texture as incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Longitude wraps around; latitude stops at the poles.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        // The pixels are uploaded to GL here, so the bitmap can be recycled straight after.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
    }

    static String readShader(AssetManager assets, String path) throws IOException {
        // LiveFeed.read does not close the stream, so the try block does.
        try (InputStream input = assets.open(path)) {
            return LiveFeed.read(input);
        }
    }

    /** Compiles and links the pair; a failed status throws with GL's log. */
    static int link(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // GL reports failures only through status flags, not exceptions, so each status is checked
        // and the info log goes into the exception.
        if (status[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException("Could not link: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException("Could not compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}

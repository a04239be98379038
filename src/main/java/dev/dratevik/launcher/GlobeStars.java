/*
 * Loads a fixed star catalogue from assets into a direct float buffer and draws it as one
 * GL_POINTS call. The shaders place each star using a sky-to-view matrix for the current time and
 * camera. The constructor reads the file and links the program, so it and draw both need a current
 * GL context.
 */
package dev.dratevik.launcher;

import android.content.res.AssetManager;
import android.opengl.GLES20;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** GPU-driven star catalogue overlay. */
final class GlobeStars {

    /**
     * Five floats per star: three for direction, then two for photometry.
     */
    private static final int STRIDE = 5 * Float.BYTES;

    private final int program;
    private final int direction;
    private final int photometry;
    private final int matrix;
    private final int viewport;
    private final int framing;
    private final FloatBuffer catalog;
    private final int count;

    GlobeStars(AssetManager assets) throws IOException {
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(assets.open("sky/stars.bin")))) {
            // DataInputStream reads big-endian; the unsigned 16-bit count must fall within
            // 1..10_000.
            count = input.readUnsignedShort();
            if (count < 1 || count > 10_000) throw new IOException("Invalid star catalog size");
            catalog = ByteBuffer.allocateDirect(count * STRIDE)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            // Values are read big-endian and stored in native order for GL; the puts leave the
            // position at the end, which draw resets.
            for (int index = 0; index < count * 5; index++) catalog.put(input.readFloat());
            // A trailing byte means the count and the data disagree.
            if (input.read() != -1) throw new IOException("Unexpected star catalog data");
        }

        program = GlobeRenderer.link(
                GlobeRenderer.readShader(assets, "sky/stars.vert"),
                GlobeRenderer.readShader(assets, "sky/stars.frag"));
        direction = GLES20.glGetAttribLocation(program, "aDirection");
        photometry = GLES20.glGetAttribLocation(program, "aPhotometry");
        matrix = GLES20.glGetUniformLocation(program, "uSkyToView");
        viewport = GLES20.glGetUniformLocation(program, "uSize");
        framing = GLES20.glGetUniformLocation(program, "uFrame");
    }

    void draw(long now, GlobeCamera camera, float[] frame, int width, int height) {
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix3fv(matrix, 1, false,
                GlobeAstronomy.starMatrix(now, camera), 0);
        GLES20.glUniform2f(viewport, width, height);
        GLES20.glUniform4fv(framing, 1, frame, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Additive blending makes overlapping stars brighten instead of covering each other.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        GLES20.glEnableVertexAttribArray(direction);
        GLES20.glEnableVertexAttribArray(photometry);
        catalog.position(0);
        GLES20.glVertexAttribPointer(direction, 3, GLES20.GL_FLOAT, false, STRIDE, catalog);
        // A three-float offset starts the second attribute at star 0's photometry, with the same
        // 20-byte stride.
        catalog.position(3);
        GLES20.glVertexAttribPointer(photometry, 2, GLES20.GL_FLOAT, false, STRIDE, catalog);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, count);
        GLES20.glDisableVertexAttribArray(photometry);
        GLES20.glDisableVertexAttribArray(direction);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}

/*
 * Draws the moon as a shaded sphere. A full-screen quad runs through a fragment shader, limited by
 * a scissor box around the moon's projected disc. The constructor compiles and links the shader
 * and caches attribute and uniform locations. It also sets two constant uniforms: sampler unit 2
 * and the moon radius. Both steps need a current GL context. draw projects the moon's camera-space
 * position to screen, sets the scissor box and a lunar orientation basis, draws the quad, and
 * turns the blend and scissor state off again.
 */
package dev.dratevik.launcher;

import android.content.res.AssetManager;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.FloatBuffer;

final class GlobeMoon {
    private final int program;
    private final int position;
    private final int frame;
    private final int moon;
    private final int sun;
    private final int front;
    private final int north;
    private final int east;

    GlobeMoon(AssetManager assets) throws IOException {
        String source = GlobeRenderer.readShader(assets, "sky/moon.frag");
        program = GlobeRenderer.link(GlobeRenderer.QUAD_VERTEX, source);
        position = GLES20.glGetAttribLocation(program, "aPosition");
        frame = GLES20.glGetUniformLocation(program, "uFrame");
        moon = GLES20.glGetUniformLocation(program, "uMoon");
        sun = GLES20.glGetUniformLocation(program, "uLight");
        front = GLES20.glGetUniformLocation(program, "uLunarFront");
        north = GLES20.glGetUniformLocation(program, "uLunarNorth");
        east = GLES20.glGetUniformLocation(program, "uLunarEast");
        GLES20.glUseProgram(program);
        // The surface sampler reads whatever texture is bound to texture unit 2 when draw runs.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uSurface"), 2);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uMoonRadius"),
                GlobeAstronomy.MOON_RADIUS);
    }

    void draw(long millis, float[] solarDirection, GlobeCamera camera, float[] surface,
               int width, int height, FloatBuffer verticesBuffer) {
        float[] lunarDirection = camera.direction(GlobeAstronomy.moonWorld(millis));
        // Depth of the moon in front of the camera, which sits DISTANCE along z. A moon at or
        // within one radius of the camera plane is not drawn.
        float distance = GlobeCamera.DISTANCE - lunarDirection[2];
        if (distance <= GlobeAstronomy.MOON_RADIUS) return;

        // Perspective projection: surface[0] and surface[1] are the screen centre, and surface[3]
        // is the projection scale.
        float projectedX = surface[0] + surface[3] * lunarDirection[0] / distance;
        float projectedY = surface[1] + surface[3] * lunarDirection[1] / distance;
        // Dividing by distance minus the radius gives a slightly larger radius than the true
        // silhouette. For example, a scale of 1000 with distance 10 and radius 1 gives about 111
        // pixels.
        float projectedRadius = surface[3] * GlobeAstronomy.MOON_RADIUS
                / (distance - GlobeAstronomy.MOON_RADIUS);
        // The half-extents grow with how far off-axis the moon is, to allow for perspective
        // stretching near the edges, plus a 2-pixel margin.
        float halfWidth = (1f + Math.abs(lunarDirection[0]) / distance) * projectedRadius + 2f;
        float halfHeight = (1f + Math.abs(lunarDirection[1]) / distance) * projectedRadius + 2f;
        // The box is clamped to the viewport; a moon fully off-screen leaves an empty box and
        // returns.
        int x = Math.max(0, (int) Math.floor(projectedX - halfWidth));
        int y = Math.max(0, (int) Math.floor(projectedY - halfHeight));
        int right = Math.min(width, (int) Math.ceil(projectedX + halfWidth));
        int top = Math.min(height, (int) Math.ceil(projectedY + halfHeight));
        if (x >= right || y >= top) return;

        // away points from the moon back towards the camera. east is perpendicular to both the
        // lunar pole and away. north = away × east is already unit length because away and east
        // are unit and perpendicular.
        float[] away = GlobeCamera.unit(new float[]{
                -lunarDirection[0], -lunarDirection[1], -lunarDirection[2]});
        float[] pole = camera.direction(GlobeAstronomy.lunarPole(millis));
        float[] east = GlobeCamera.unit(GlobeCamera.cross(pole, away));
        float[] north = GlobeCamera.cross(away, east);
        GLES20.glUseProgram(program);
        GLES20.glUniform4fv(frame, 1, surface, 0);
        GLES20.glUniform3f(moon, lunarDirection[0], lunarDirection[1], -distance);
        GLES20.glUniform3fv(sun, 1, camera.direction(solarDirection), 0);
        GLES20.glUniform3fv(front, 1, away, 0);
        GLES20.glUniform3fv(this.north, 1, north, 0);
        GLES20.glUniform3fv(this.east, 1, east, 0);
        // The scissor limits shading to the moon's box, and blending mixes the alpha-edged disc
        // over what is already drawn. Both are turned off afterwards so later passes are not
        // clipped or blended.
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(x, y, right - x, top - y);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, verticesBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }
}

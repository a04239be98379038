// Trails are lines with a per-vertex opacity; the marker is a round point when uPoint is 1.
precision mediump float;

uniform int uPoint;
uniform vec3 uColor;
varying mediump float vOpacity;

void main() {
    float shape = 1.0;
    if (uPoint == 1) shape = 1.0 - smoothstep(0.3, 0.5, length(gl_PointCoord - 0.5));
    gl_FragColor = vec4(uColor, vOpacity * shape);
}

precision mediump float;

varying vec4 vColor;

void main() {
    float fall = 1.0 - smoothstep(0.2, 0.5, length(gl_PointCoord - 0.5));
    gl_FragColor = vec4(vColor.rgb, vColor.a * fall);
}

// The sun's glare at uGlare.xy, weighted by GlobeSun.project's uGlare.z; blended additively.
precision mediump float;

uniform vec4 uFrame;
uniform vec3 uGlare;

void main() {
    float distance = length((gl_FragCoord.xy - uGlare.xy) / uFrame.z);
    float glow = uGlare.z * (0.7 * exp(-distance * 8.0) + exp(-distance * 70.0));
    gl_FragColor = vec4(vec3(1.0, 0.93, 0.8) * glow, 1.0);
}

// One point per catalogue star: aDirection is a J2000 unit vector, aPhotometry holds the visual
// magnitude and the B-V colour index.
attribute vec3 aDirection;
attribute vec2 aPhotometry;
uniform mat3 uSkyToView;
uniform vec2 uSize;
uniform vec4 uFrame;
varying vec4 vColor;

void main() {
    vec3 view = uSkyToView * aDirection;
    // Only directions that point away from the viewer are in front of the camera.
    float visible = step(0.001, -view.z);
    vec2 pixel = uFrame.xy + uFrame.w * view.xy / max(-view.z, 0.001);
    gl_Position = vec4(pixel / uSize * 2.0 - 1.0, 0.0, 1.0);
    float brightness = clamp(pow(2.512, 1.0 - aPhotometry.x), 0.12, 1.0);
    gl_PointSize = (1.5 + 2.5 * brightness) * uSize.y / 1080.0;
    float warmth = clamp((aPhotometry.y + 0.3) / 1.9, 0.0, 1.0);
    vColor = vec4(mix(vec3(0.72, 0.8, 1.0), vec3(1.0, 0.76, 0.56), warmth), brightness * visible);
}

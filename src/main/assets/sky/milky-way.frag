// The Milky Way behind the globe during a wish: each pixel's view ray is turned back into J2000
// equatorial axes (uSkyToView is orthonormal, so multiplying from the left inverts it), then into
// galactic axes, and looked up in a galactic equirectangular map.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform vec4 uFrame;
uniform mat3 uSkyToView;
uniform float uOpacity;
uniform sampler2D uMilkyWay;

const mat3 GALACTIC = mat3(
        -0.0548756, 0.4941094, -0.8676661,
        -0.8734371, -0.4448296, -0.1980764,
        -0.4838350, 0.7469822, 0.4559838);

void main() {
    vec3 ray = normalize(vec3((gl_FragCoord.xy - uFrame.xy) / uFrame.w, -1.0));
    vec3 galactic = GALACTIC * (ray * uSkyToView);
    vec2 map = vec2(0.5 - atan(galactic.y, galactic.x) / 6.2831853,
            0.5 - asin(clamp(galactic.z, -1.0, 1.0)) / 3.1415927);
    gl_FragColor = vec4(texture2D(uMilkyWay, map).rgb, uOpacity);
}

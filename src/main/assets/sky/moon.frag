// The moon, ray-cast per pixel inside GlobeMoon's scissor box. The camera is the origin here.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform vec4 uFrame;
uniform vec3 uMoon;
uniform vec3 uLight;
uniform vec3 uLunarFront;
uniform vec3 uLunarNorth;
uniform vec3 uLunarEast;
uniform float uMoonRadius;
uniform sampler2D uSurface;

void main() {
    vec3 ray = normalize(vec3((gl_FragCoord.xy - uFrame.xy) / uFrame.w, -1.0));
    float along = dot(uMoon, ray);
    vec3 closest = ray * along - uMoon;
    float miss = dot(closest, closest);
    float radius = uMoonRadius * uMoonRadius;
    if (miss > radius) discard;
    vec3 normal = (closest - ray * sqrt(radius - miss)) / uMoonRadius;
    vec2 surface = vec2(
            atan(dot(normal, uLunarEast), dot(normal, uLunarFront)) / 6.2831853 + 0.5,
            0.5 - asin(clamp(dot(normal, uLunarNorth), -1.0, 1.0)) / 3.1415927);
    float light = max(dot(normal, uLight), 0.0);
    gl_FragColor = vec4(texture2D(uSurface, surface).rgb * (0.03 + 0.97 * light), 1.0);
}

// The Earth, ray-cast per pixel on a full-screen quad: the camera sits at z = 2.2 in camera space
// and uFrame.w is the focal length. uEast, uNorth and uFront turn camera space into world space.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform vec4 uFrame;
uniform vec3 uEast;
uniform vec3 uNorth;
uniform vec3 uFront;
uniform vec3 uSun;
uniform float uCloudOffset;
uniform sampler2D uDay;
uniform sampler2D uClouds;

void main() {
    vec3 ray = normalize(vec3((gl_FragCoord.xy - uFrame.xy) / uFrame.w, -1.0));
    vec3 eye = vec3(0.0, 0.0, 2.2);
    float along = -dot(eye, ray);
    float miss = dot(eye, eye) - along * along;
    vec3 air = vec3(0.36, 0.62, 1.0);
    if (miss > 1.0) {
        // The atmosphere's rim fades out just outside the limb.
        gl_FragColor = vec4(air, 0.6 * exp(-(sqrt(miss) - 1.0) * 30.0));
        return;
    }
    vec3 local = eye + ray * (along - sqrt(1.0 - miss));
    vec3 world = local.x * uEast + local.y * uNorth + local.z * uFront;
    vec2 map = vec2(atan(world.z, world.x) / 6.2831853 + 0.5,
            0.5 - asin(clamp(world.y, -1.0, 1.0)) / 3.1415927);
    vec3 day = texture2D(uDay, map).rgb;
    float cloud = texture2D(uClouds, vec2(map.x - uCloudOffset, map.y)).r;
    float sun = dot(world, uSun);
    vec3 lit = mix(day, vec3(0.95), cloud * 0.85) * (0.2 + 0.8 * max(sun, 0.0));
    vec3 color = mix(day * 0.025, lit, smoothstep(-0.1, 0.12, sun));
    float rim = pow(1.0 - max(dot(local, -ray), 0.0), 3.0);
    gl_FragColor = vec4(mix(color, air, rim * 0.7), 1.0);
}

#version 150

uniform sampler2D DiffuseSampler;
uniform float Amount;
uniform float Seed;
uniform float Tear;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 uv = texCoord;
    // A torn band at Tear (from the bottom) slides sideways.
    if (abs(uv.y - Tear) < 0.02) uv.x = fract(uv.x + 0.01);
    vec3 c = texture(DiffuseSampler, uv).rgb;
    // Worn tape: washed-out colour, grain that changes with Seed, every other row darker; Amount fades it in.
    float grain = fract(sin(dot(uv, vec2(12.9898, 78.233)) * 43758.5453 + Seed));
    vec3 worn = mix(vec3(dot(c, vec3(0.299, 0.587, 0.114))), c, 0.6) + (grain - 0.5) * 0.08;
    worn *= mod(gl_FragCoord.y, 2.0) < 1.0 ? 0.85 : 1.0;
    fragColor = vec4(mix(c, worn, Amount), 1.0);
}

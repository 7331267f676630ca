#version 150

uniform sampler2D DiffuseSampler;
uniform float Amount;
uniform float Seed;
uniform float Tear;
uniform vec4 BandY;
uniform vec4 BandH;
uniform vec4 BandShift;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 uv = texCoord;
    // The first Tear bands: rows within BandH of BandY (from the bottom) slide sideways by BandShift.
    for (int i = 0; i < 4; i++) {
        if (float(i) < Tear && abs(uv.y - BandY[i]) < BandH[i] * 0.5) uv.x = fract(uv.x + BandShift[i]);
    }
    // Red and blue split Amount (a fraction of the width) either side, flickering a little with Seed.
    float d = Amount * (0.8 + 0.4 * fract(sin(Seed) * 43758.5453));
    fragColor = vec4(texture(DiffuseSampler, uv + vec2(d, 0.0)).r, texture(DiffuseSampler, uv).g,
            texture(DiffuseSampler, uv - vec2(d, 0.0)).b, 1.0);
}

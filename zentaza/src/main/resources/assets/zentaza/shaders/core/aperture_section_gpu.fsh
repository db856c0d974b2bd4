#version 330

// The aperture test is spliced in here as the shader loads.
#define ZENTAZA_APERTURE_FUNCTIONS

uniform sampler2D Sampler0;

in vec2 texCoord0;
in vec4 vertexColor;
in vec4 qsClip;

out vec4 fragColor;

// A face shows only where the opening clears the terrain, textured with its block's sprite.
void main() {
    if (!qsClearPixel(qsClip)) discard;
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
    if (color.a < 0.1) discard;
    fragColor = color;
}

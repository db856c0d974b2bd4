#version 330

// The faces that close the terrain opening: camera-relative positions, taken to clip space by the
// inverse of the opening's clip-to-camera matrix.
layout(std140) uniform ZentaZaAperture {
    mat4 qsFromClip;
    vec4 qsAperture;
    vec4 qsWorld;
};

in vec3 Position;
in vec2 UV0;
in vec4 Color;

out vec2 texCoord0;
out vec4 vertexColor;
out vec4 qsClip;

void main() {
    gl_Position = inverse(qsFromClip) * vec4(Position, 1.0);
    qsClip = gl_Position;
    texCoord0 = UV0;
    vertexColor = Color;
}

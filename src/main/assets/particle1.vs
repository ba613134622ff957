// Particles stretched along their velocity. att_Position.z / 2 is the particle; its two vec4 are
// (x, y, z, width) and (velocity x, y, z, height).
uniform mat4 uni_Projection;
uniform mat4 uni_ViewModel;
uniform vec4 uni_Particle[112];
attribute vec4 att_Position;
attribute vec2 att_Texture;
varying vec2 v_Texture;
varying float v_Depth;

void main() {
    int index = int(att_Position.z + 0.5);
    vec4 a = uni_Particle[index];
    vec4 b = uni_Particle[index + 1];
    vec4 eye = uni_ViewModel * vec4(a.xyz, 1.0);
    vec2 along = (uni_ViewModel * vec4(b.xyz, 0.0)).xy;
    along = length(along) > 0.0 ? normalize(along) : vec2(0.0, 1.0);
    vec2 across = vec2(along.y, -along.x);
    eye.xy += across * att_Position.x * a.w + along * att_Position.y * b.w;
    v_Texture = att_Texture;
    v_Depth = -eye.z;
    gl_Position = uni_Projection * eye;
}

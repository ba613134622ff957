// Particles facing the camera. att_Position.z / 2 is the particle; its two vec4 are
// (x, y, z, scale) and (frame, width, height, 0).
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
    eye.xy += att_Position.xy * b.yz * a.w;
    v_Texture = att_Texture;
    v_Depth = -eye.z;
    gl_Position = uni_Projection * eye;
}

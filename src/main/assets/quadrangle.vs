// Sprite regions and text: 2D positions with texture coordinates.
uniform mat4 uni_Projection;
uniform mat4 uni_ViewModel;
uniform mediump vec4 uni_Arg[5];
attribute vec4 att_Position;
attribute vec2 att_Texture;
varying vec2 v_Texture;
varying float v_Depth;

void main() {
    vec4 eye = uni_ViewModel * att_Position;
    v_Texture = att_Texture + uni_Arg[1].xy;
    v_Depth = -eye.z;
    gl_Position = uni_Projection * eye;
}

// Static mesh pushed out along its normals by uni_Arg[2].w, for the outline drawn behind it.
uniform mat4 uni_Projection;
uniform mat4 uni_ViewModel;
uniform mediump vec4 uni_Arg[5];
attribute vec4 att_Position;
attribute vec3 att_Normal;
varying float v_Depth;

void main() {
    vec4 eye = uni_ViewModel * vec4(att_Position.xyz + att_Normal * uni_Arg[2].w, 1.0);
    v_Depth = -eye.z;
    gl_Position = uni_Projection * eye;
}

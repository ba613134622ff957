// Skinned mesh pushed out along its normals by uni_Arg[2].w, for the outline drawn behind it.
uniform mat4 uni_Projection;
uniform mat4 uni_ViewModel;
uniform mediump vec4 uni_Arg[5];
uniform mat4 uni_Skeleton[24];
uniform int uni_SkeletonMap[64];
attribute vec4 att_Position;
attribute vec3 att_Normal;
attribute vec4 att_Bone;
varying float v_Depth;

void main() {
    mat4 skin = uni_Skeleton[uni_SkeletonMap[int(att_Bone.x)]] * (att_Bone.y * 0.01)
            + uni_Skeleton[uni_SkeletonMap[int(att_Bone.z)]] * (att_Bone.w * 0.01);
    vec4 position = skin * att_Position;
    vec3 normal = (skin * vec4(att_Normal, 0.0)).xyz;
    vec4 eye = uni_ViewModel * vec4(position.xyz + normal * uni_Arg[2].w, 1.0);
    v_Depth = -eye.z;
    gl_Position = uni_Projection * eye;
}

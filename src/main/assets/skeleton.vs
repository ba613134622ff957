// Skinned mesh: each vertex blends two bones. att_Bone is (bone, weight %, bone, weight %);
// uni_SkeletonMap turns a bone into its slot in uni_Skeleton.
uniform mat4 uni_Projection;
uniform mat4 uni_ViewModel;
uniform mediump vec4 uni_Arg[5];
uniform mat4 uni_Skeleton[24];
uniform int uni_SkeletonMap[64];
attribute vec4 att_Position;
attribute vec2 att_Texture;
attribute vec4 att_Bone;
varying vec2 v_Texture;
varying float v_Depth;

void main() {
    mat4 skin = uni_Skeleton[uni_SkeletonMap[int(att_Bone.x)]] * (att_Bone.y * 0.01)
            + uni_Skeleton[uni_SkeletonMap[int(att_Bone.z)]] * (att_Bone.w * 0.01);
    vec4 eye = uni_ViewModel * (skin * att_Position);
    v_Texture = att_Texture + uni_Arg[1].xy;
    v_Depth = -eye.z;
    gl_Position = uni_Projection * eye;
}

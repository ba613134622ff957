// Lines, rectangles, arcs and polygons in one colour.
uniform mat4 uni_Projection;
uniform mat4 uni_ViewModel;
attribute vec4 att_Position;

void main() {
    gl_Position = uni_Projection * (uni_ViewModel * att_Position);
}

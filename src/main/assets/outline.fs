// Outline colour from uni_Arg[2].rgb, with the colour's alpha.
precision mediump float;
uniform vec4 uni_Color;
uniform vec4 uni_Arg[5];

void main() {
    gl_FragColor = vec4(uni_Arg[2].rgb, uni_Color.a);
}

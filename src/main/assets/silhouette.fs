// The colour in the shape of the texture's alpha.
precision mediump float;
uniform sampler2D uni_Texture0;
uniform vec4 uni_Color;
varying vec2 v_Texture;

void main() {
    gl_FragColor = vec4(uni_Color.rgb, uni_Color.a * texture2D(uni_Texture0, v_Texture).a);
}

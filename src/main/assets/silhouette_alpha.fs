// The colour in the shape of the alpha texture.
precision mediump float;
uniform sampler2D uni_Texture1;
uniform vec4 uni_Color;
varying vec2 v_Texture;

void main() {
    gl_FragColor = vec4(uni_Color.rgb, uni_Color.a * texture2D(uni_Texture1, v_Texture).r);
}

// Texture tinted by the colour.
precision mediump float;
uniform sampler2D uni_Texture0;
uniform vec4 uni_Color;
varying vec2 v_Texture;

void main() {
    gl_FragColor = texture2D(uni_Texture0, v_Texture) * uni_Color;
}

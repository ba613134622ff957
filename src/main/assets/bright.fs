// Texture tinted by the colour and brightened.
precision mediump float;
uniform sampler2D uni_Texture0;
uniform vec4 uni_Color;
varying vec2 v_Texture;

void main() {
    vec4 color = texture2D(uni_Texture0, v_Texture) * uni_Color;
    gl_FragColor = vec4(min(color.rgb * 1.5 + 0.2, 1.0), color.a);
}

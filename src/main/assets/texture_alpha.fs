// Texture tinted by the colour, its alpha read from the red channel of the alpha texture.
precision mediump float;
uniform sampler2D uni_Texture0;
uniform sampler2D uni_Texture1;
uniform vec4 uni_Color;
varying vec2 v_Texture;

void main() {
    vec4 color = vec4(texture2D(uni_Texture0, v_Texture).rgb, texture2D(uni_Texture1, v_Texture).r);
    gl_FragColor = color * uni_Color;
}

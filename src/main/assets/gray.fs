// Texture tinted by the colour, in shades of gray.
precision mediump float;
uniform sampler2D uni_Texture0;
uniform vec4 uni_Color;
varying vec2 v_Texture;

void main() {
    vec4 color = texture2D(uni_Texture0, v_Texture) * uni_Color;
    float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(gray, gray, gray, color.a);
}

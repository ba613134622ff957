// Gray texture with its alpha from the alpha texture.
precision mediump float;
uniform sampler2D uni_Texture0;
uniform sampler2D uni_Texture1;
uniform vec4 uni_Color;
varying vec2 v_Texture;

void main() {
    vec4 color = vec4(texture2D(uni_Texture0, v_Texture).rgb, texture2D(uni_Texture1, v_Texture).r) * uni_Color;
    float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(gray, gray, gray, color.a);
}

// Texture tinted by the colour, fading into the fog colour uni_Arg[4] between the depths
// uni_Arg[3].y and uni_Arg[3].x.
precision mediump float;
uniform sampler2D uni_Texture0;
uniform vec4 uni_Color;
uniform vec4 uni_Arg[5];
varying vec2 v_Texture;
varying float v_Depth;

void main() {
    vec4 color = texture2D(uni_Texture0, v_Texture) * uni_Color;
    float fog = clamp((v_Depth - uni_Arg[3].y) / max(uni_Arg[3].x - uni_Arg[3].y, 0.0001), 0.0, 1.0);
    gl_FragColor = vec4(mix(color.rgb, uni_Arg[4].rgb, fog), color.a);
}

// Outline colour fading into the fog colour like texture_fog.
precision mediump float;
uniform vec4 uni_Color;
uniform vec4 uni_Arg[5];
varying float v_Depth;

void main() {
    float fog = clamp((v_Depth - uni_Arg[3].y) / max(uni_Arg[3].x - uni_Arg[3].y, 0.0001), 0.0, 1.0);
    gl_FragColor = vec4(mix(uni_Arg[2].rgb, uni_Arg[4].rgb, fog), uni_Color.a);
}

/*
 * Registers effect 1's programs through the base constructor, then effect 2's, under the name
 * "bright".
 */
package shader;

public class BrightShader extends EffectShader {
    public BrightShader() {
        loadShaders(2);
    }

    @Override
    public String getName() {
        return "bright";
    }
}

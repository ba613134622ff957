/*
 * Registers effect 1's programs through the base constructor, then effect 3's, under the name
 * "gray".
 */
package shader;

public class GrayShader extends EffectShader {
    public GrayShader() {
        loadShaders(3);
    }

    @Override
    public String getName() {
        return "gray";
    }
}

package shader;

/**
 * The effect index is also used in the name, so each variant gets a distinct name.
 */
public class ExtShader extends EffectShader {
    public int variant;

    public ExtShader(int variant) {
        this.variant = variant;
        // The base constructor built effect 1 before variant was set, under the name "ext0".
        loadShaders(1);
        loadShaders(variant);
    }

    @Override
    public String getName() {
        return "ext" + variant;
    }
}

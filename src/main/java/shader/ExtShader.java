package shader;

/**
 * The effect index is also used in the name, so each variant gets a distinct name.
 */
public class ExtShader extends EffectShader {
    public int variant;

    public ExtShader(int variant) {
        this.variant = variant;
        loadShaders(variant);
    }

    @Override
    public String getName() {
        return "ext" + variant;
    }
}

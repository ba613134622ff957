package ext;

/**
 * One GL program as the effect table describes it: the renderer that registered it, its name and
 * the vertex and fragment shader files. program is the GL id, 0 until AdaEGL20.createProgram
 * builds it.
 */
public class Program {
	public String owner;
	public String name;
	public String vertexFile;
	public String fragmentFile;
	public int program;

	public Program(String owner, String name, String vertexFile, String fragmentFile) {
		this.owner = owner;
		this.name = name;
		this.vertexFile = vertexFile;
		this.fragmentFile = fragmentFile;
	}
}

/*
 * Unchecked exception that carries a public numeric code alongside its message.
 */
package engine;

public class EngineException extends RuntimeException {
    public int code;

    public EngineException() {
    }

    public EngineException(int code, String message) {
        super(message);
        this.code = code;
    }
}

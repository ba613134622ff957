package platform;

/**
 * Receives the commands that Platform sends to the game from any thread. Each command is an array
 * whose first element names it ("InitializeConfig", "RestartGame", "ExitGame").
 */
public interface Actionable {
    void putAction(Object[] args);
}

package engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** InputQueue as GameEngine's pointer callbacks fill it (1 down, 2 move) and each frame reads it. */
public class InputQueueTest {
    @Test
    public void aMoveMergesIntoTheMoveStillWaitingSoTheTouchEndsWhereTheFingerIs() {
        InputQueue.reset();
        InputQueue.enqueue(100, 50, 1);
        InputQueue.enqueue(140, 50, 2);
        InputQueue.enqueue(180, 50, 2);
        InputQueue.consume();
        assertEquals(100, InputQueue.getCurrentX());
        InputQueue.enqueue(220, 50, 2);
        InputQueue.consume();
        InputQueue.consume();
        assertEquals(220, InputQueue.getCurrentX());
        assertEquals(2, InputQueue.getGesture());
    }
}

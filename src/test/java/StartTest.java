import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void sceneMachineLeavesTheFirstScene() throws Exception {
        Game.start();
        long end = System.currentTimeMillis() + 10000;
        while (Game.scene() <= 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("scene " + Game.scene(), Game.scene() > 1);
    }
}

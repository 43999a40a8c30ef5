/*
 * Starts the program as main does and checks that a visible window opens with File, Edit, Display
 * and ECU menus in that order, plus its graph and capture panels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JMenuBar;

import org.junit.Test;

public class StartTest {
    @Test
    public void mainOpensTheWindowWithItsMenus() throws Exception {
        MainFrameJFC frame = TestApp.start();
        assertNotNull("main window shown", frame);
        assertTrue(frame.isShowing());
        JMenuBar bar = TestApp.find(frame.getContentPane(), JMenuBar.class, null);
        // The order matters: TestApp.menu looks menus up by these same indexes.
        String[] names = { "File", "Edit", "Display", "ECU" };
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], bar.getMenu(i).getText());
        assertNotNull(frame.gphPanel);
        assertNotNull(frame.capturePanel);
    }
}

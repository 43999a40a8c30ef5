/*
 * Checks the Options dialog against Environment and the dsmlink.prefs file. OK must store the
 * edited injector size and FWD flag, and Cancel must store nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import data.Environment;

public class OptionsTest {
    /**
     * The injector size the dialog showed when it opened, recorded by the answer in runOptions.
     */
    String shownInjector;

    /**
     * Sets up the answer before opening Options through the frame's handler on the event thread;
     * the answer records the shown size, edits both fields and presses the given button.
     */
    void runOptions(final String button, final boolean fwd, final String injector) throws Exception {
        final MainFrameJFC frame = TestApp.start();
        TestApp.answer("Options", d -> {
            OptionsDialog od = (OptionsDialog) d;
            shownInjector = od.getInjectorSize();
            od.setFwdCar(fwd);
            od.setInjectorSize(injector);
            TestApp.click(od.getContentPane(), button);
        });
        TestApp.onEDT(() -> frame.handler.doOptions(frame.gphPanel));
    }

    @Test
    public void okStoresTheEditedSettingsAndCancelNothing() throws Exception {
        TestApp.start();
        Environment.setInjectorSize("450");
        Environment.setFwdCar(false);

        // Starting from 450 and not FWD, OK with 550 and FWD must show 450 at first and then store
        // 550 in Environment and in dsmlink.prefs.
        runOptions("OK", true, "550");
        assertEquals("the stored value shown", "450", shownInjector);
        assertEquals("550", Environment.getInjectorSize());
        assertTrue(Environment.getFwdCar());
        String prefs = new String(Files.readAllBytes(new File("dsmlink.prefs").toPath()));
        assertTrue(prefs.contains("injectorSize=550"));

        // Cancel with 700 must leave 550 and FWD in place, and must not write 700 to the file.
        runOptions("Cancel", false, "700");
        assertEquals("550", Environment.getInjectorSize());
        assertTrue(Environment.getFwdCar());
        assertFalse(new String(Files.readAllBytes(new File("dsmlink.prefs").toPath())).contains("injectorSize=700"));
    }
}

import static org.junit.Assert.assertEquals;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** File > Exit and the window's close end the program; each runs in a program of its own. */
public class ExitTest {
    /** The program, started as its main method does, then left by the given way. */
    public static void main(String[] args) throws Exception {
        final MainFrameJFC frame = TestApp.start();
        SwingUtilities.invokeLater(() -> {
            if (args[0].equals("menu"))
                frame.miExit.doClick(0);
            else
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        });
        Thread.sleep(10000);
        System.exit(3);
    }

    int exit(String how) throws Exception {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        File dir = Files.createTempDirectory("exit").toFile();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classPath, "ExitTest", how).directory(dir).inheritIO().start();
        if (!p.waitFor(30, TimeUnit.SECONDS))
            p.destroyForcibly();
        return p.exitValue();
    }

    @Test
    public void fileExitEndsTheProgram() throws Exception {
        assertEquals(0, exit("menu"));
    }

    @Test
    public void closingTheWindowEndsTheProgram() throws Exception {
        assertEquals(0, exit("close"));
    }
}

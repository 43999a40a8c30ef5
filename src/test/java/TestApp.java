import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Starts the program once for all tests, as its main method does, and answers its dialogs. */
class TestApp {
    static MainFrameJFC frame;

    static synchronized MainFrameJFC start() throws Exception {
        if (frame == null) {
            new File("dsmlink.prefs").delete();
            DSMLink.main(new String[0]);
            for (int i = 0; frame == null && i < 100; i++) {
                for (Frame f : Frame.getFrames())
                    if (f instanceof MainFrameJFC && f.isVisible())
                        frame = (MainFrameJFC) f;
                Thread.sleep(100);
            }
        }
        return frame;
    }

    /** The first visible dialog with this title gets the action, on the event thread. */
    static void answer(final String title, final Consumer<JDialog> action) {
        final Timer timer = new Timer(100, null);
        timer.addActionListener(e -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isVisible() && title.equals(((JDialog) w).getTitle())) {
                    timer.stop();
                    action.accept((JDialog) w);
                    return;
                }
        });
        timer.start();
    }

    /** Runs the job on the event thread, as a menu does, and waits until it returns. */
    static void onEDT(Runnable job) throws Exception {
        SwingUtilities.invokeAndWait(job);
    }

    static void click(Container c, String text) {
        AbstractButton b = find(c, AbstractButton.class, text);
        if (b == null)
            throw new AssertionError("no button " + text);
        b.doClick();
    }

    /** The first component of the type whose text (for a button) or name matches, or of the type alone when text is null. */
    static <T> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null
                    || (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))))
                return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type, text);
                if (t != null)
                    return t;
            }
        }
        return null;
    }
}

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import data.Environment;
import ecu.ECUStandIn;

/** Starts the program once for all tests, as its main method does, and answers its dialogs. */
class TestApp {
    static MainFrameJFC frame;
    /** The messages of the error dialogs shown, each closed at once. */
    static final List<String> errors = new Vector<String>();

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
            new Timer(100, e -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isVisible() && "FAILED".equals(((JDialog) w).getTitle())) {
                        errors.add(String.valueOf(find(((JDialog) w).getContentPane(), JOptionPane.class, null).getMessage()));
                        w.setVisible(false);
                    }
            }).start();
        }
        return frame;
    }

    /**
     * Starts an ECU stand-in on a free localhost port, with these capability IDs (null for its
     * default), takes the program offline and points it at the stand-in with fast pacing.
     */
    static ECUStandIn ecu(String ids) throws Exception {
        start();
        Environment.getECU().setOnline(false);
        final ECUStandIn standIn = new ECUStandIn(0, ids == null ? ECUStandIn.DEFAULT_IDS : ids);
        Thread t = new Thread(() -> {
            try {
                standIn.serve();
            } catch (IOException e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
        Environment.getAppProps().put("interByteDelayMillis", "0");
        Environment.getAppProps().put("interCommandDelayMillis", "1");
        Environment.setPortID(Integer.toString(standIn.server.getLocalPort()));
        return standIn;
    }

    /** The menu at this place in the window's menu bar: File, Edit, Display, ECU. */
    static JMenu menu(int index) {
        return find(frame.getContentPane(), JMenuBar.class, null).getMenu(index);
    }

    /** Picks the menu item as a user does: opens its menu, clicks it, then waits for the job. */
    static void menu(final JMenu menu, final JMenuItem item) throws Exception {
        onEDT(() -> {
            menu.setSelected(true);
            menu.setSelected(false);
            if (!item.isEnabled())
                throw new AssertionError(item.getText() + " is disabled");
            item.doClick(0);
        });
        waitIdle();
    }

    /** Waits until a command thread has finished and the window takes input again. */
    static void waitIdle() throws Exception {
        final boolean[] busy = { true };
        for (int i = 0; busy[0] && i < 300; i++) {
            Thread.sleep(50);
            onEDT(() -> busy[0] = frame.getCursor().getType() == Cursor.WAIT_CURSOR || !frame.isEnabled());
        }
        // an error dialog of the job shows after it, and the collector closes it
        for (int i = 0; i < 3; i++) {
            onEDT(() -> busy[0] = false);
            for (Window w : Window.getWindows())
                busy[0] |= w.isVisible() && w instanceof JDialog && "FAILED".equals(((JDialog) w).getTitle());
            if (busy[0])
                i = 0;
            Thread.sleep(50);
        }
    }

    /** Clears and returns the list of error messages shown from now on. */
    static List<String> errors() {
        errors.clear();
        return errors;
    }

    /** Answers the next file chooser with this file. */
    static void choose(final File file) {
        answer(null, d -> {
            JFileChooser chooser = find(d.getContentPane(), JFileChooser.class, null);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /**
     * The first visible dialog with this title (a file chooser's, for null) gets the action, on
     * the event thread; after ten seconds without one, nothing is answered.
     */
    static void answer(final String title, final Consumer<JDialog> action) {
        final Timer timer = new Timer(100, null);
        final int[] ticks = { 0 };
        timer.addActionListener(e -> {
            if (++ticks[0] > 100)
                timer.stop();
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isVisible() && (title == null
                        ? find(((JDialog) w).getContentPane(), JFileChooser.class, null) != null
                        : title.equals(((JDialog) w).getTitle()))) {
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

import data.Environment;

public class DSMLink {
    public static void main(String[] args) {
        try {
            // Load the saved settings
            Environment.loadProps();

            // Look up the port ID in the background
            (new Thread() {
                public void run() {
                    // Runs off the main thread so the window appears without waiting. Its
                    // exceptions are not caught by the surrounding try.
                    Environment.getPortID();
                }
            }).start();
        } catch(Throwable t) {
            // Exits with status 1 before any window is shown.
            System.err.println("Startup failed: " + t.toString());
            System.exit(1);
        }

        // Show the main window
        (new MainFrameJFC()).setVisible(true);
    }
}

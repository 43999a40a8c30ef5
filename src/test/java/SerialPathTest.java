/*
 * Loads all ECU data through a real serial device. socat links a pseudo-terminal under /dev to the
 * ECUStandIn's TCP port, Options selects that device, and Load All must bring the ECU online with
 * cached data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import car.ECU;
import data.Environment;
import ecu.ECUStandIn;

public class SerialPathTest {
    @Test
    public void loadFromECUThroughASerialDevice() throws Exception {
        ECUStandIn standIn = TestApp.ecu(null);
        // jSerialComm lists the links in /dev to a pseudo-terminal
        File device = new File("/dev", "ecu-tty-" + standIn.server.getLocalPort());
        // socat relays raw bytes without echo between the pseudo-terminal and the ECUStandIn's
        // socket; it is destroyed in finally.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device,
                "tcp:localhost:" + standIn.server.getLocalPort()).inheritIO().start();
        ECU ecu = Environment.getECU();
        try {
            // Waits up to 50 × 100 ms, about five seconds, for socat to create the link.
            for (int i = 0; !device.exists() && i < 50; i++)
                Thread.sleep(100);
            // a new user's prefs hold a serial port's name, so Options lists the system's ports
            Environment.getAppProps().remove("portID");
            TestApp.answer("Options", d -> {
                ((OptionsDialog) d).portCombo.setSelectedItem(device.getPath());
                TestApp.click(d.getContentPane(), "OK");
            });
            MainFrameJFC frame = TestApp.frame;
            // Menu 1 is Edit, where Options is expected to be.
            TestApp.menu(TestApp.menu(1), frame.miOptions);
            assertEquals(device.getPath(), Environment.getPortID());
            TestApp.menu(frame.mECU, frame.miLoadAll);
            assertTrue(ecu.isOnline());
            assertTrue(ecu.hasCacheData());
        } finally {
            ecu.setOnline(false);
            socat.destroy();
        }
    }
}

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
        File device = new File(System.getProperty("java.io.tmpdir"), "ecu-tty-" + standIn.server.getLocalPort());
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device,
                "tcp:localhost:" + standIn.server.getLocalPort()).inheritIO().start();
        ECU ecu = Environment.getECU();
        try {
            for (int i = 0; !device.exists() && i < 50; i++)
                Thread.sleep(100);
            Environment.setPortID(device.getPath());
            MainFrameJFC frame = TestApp.frame;
            TestApp.menu(frame.mECU, frame.miLoadAll);
            assertTrue(ecu.isOnline());
            assertTrue(ecu.hasCacheData());
        } finally {
            ecu.setOnline(false);
            socat.destroy();
        }
    }
}

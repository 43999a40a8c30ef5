/*
 * Drives the ECU menu of the running application against an ECUStandIn. It covers going online and
 * offline, loading all tables from the ECU, saving them to and loading them from disk, clearing
 * loaded data, and writing a loaded file back to the ECU. standIn starts the ECUStandIn through
 * TestApp.ecu and picks up the frame and Environment's ECU, so each test calls it first. The After
 * method drops loaded data and goes offline because the ECU object is shared between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import car.ECU;
import data.Environment;
import ecu.ECUStandIn;

public class EcuConfigTest {
    MainFrameJFC frame;
    ECU ecu;

    ECUStandIn standIn(String ids) throws Exception {
        ECUStandIn s = TestApp.ecu(ids);
        frame = TestApp.frame;
        ecu = Environment.getECU();
        return s;
    }

    @After
    public void clear() throws Exception {
        ecu.resetLoadedData();
        ecu.setOnline(false);
    }

    File saveToDisk() throws Exception {
        File f = File.createTempFile("tune", ".ecu");
        // The chooser's answer is set before the Save item so the tables go to this temp file.
        TestApp.choose(f);
        TestApp.menu(frame.mECU, frame.miECUSave);
        return f;
    }

    /** Loads all from the ECU and saves it to disk, then sets the ECU's timing to 5 degrees. */
    File savedThenTimingChanged() throws Exception {
        TestApp.menu(frame.mECU, frame.miLoadAll);
        File f = saveToDisk();
        // Sixteen entries of 5 are written after the save, so the ECU now differs from the file,
        // which holds 0.
        ecu.setIgnAdvTable(new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 });
        return f;
    }

    @Test
    public void onlineAndOfflineWithTheLED() throws Exception {
        standIn(null);
        List<String> errors = TestApp.errors();
        LED led = TestApp.find(frame.getContentPane(), LED.class, null);

        // The same item toggles the connection: online here, offline on the second call. The
        // sleeps give the LED time to follow.
        TestApp.menu(frame.mECU, frame.miOffline);
        assertTrue(ecu.isOnline());
        Thread.sleep(300);
        assertTrue(led.state);
        assertEquals(Color.green, led.onColor);

        TestApp.menu(frame.mECU, frame.miOffline);
        assertFalse(ecu.isOnline());
        Thread.sleep(300);
        assertFalse(led.state);
        assertEquals("Offline shows no error", "[]", errors.toString());
    }

    @Test
    public void onlineWithNoECUShowsAnErrorAndGoesOn() throws Exception {
        standIn(null);
        // Binding port 0 picks a free port, and closing it leaves a number nothing listens on.
        // Going online must then fail with an IO error while the menu item stays enabled.
        ServerSocket closed = new ServerSocket(0);
        Environment.setPortID(Integer.toString(closed.getLocalPort()));
        closed.close();
        List<String> errors = TestApp.errors();
        TestApp.menu(frame.mECU, frame.miOffline);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("IO failed"));
        assertFalse(ecu.isOnline());
        assertTrue(frame.miOffline.isEnabled());
    }

    @Test
    public void loadFromECUThenSaveToDisk() throws Exception {
        standIn(null);
        TestApp.menu(frame.mECU, frame.miLoadAll);
        assertTrue(ecu.hasCacheData());
        File f = saveToDisk();
        assertTrue(f.length() > 0);

        ecu.load(f.getPath());
        assertTrue(ecu.isLoadedData());
        // The file read back from disk holds a six-entry RPM table starting at 800.
        assertEquals("RPM V2", 6, ecu.getRPMTable().length);
        assertEquals(800, ecu.getRPMTable()[0]);
    }

    @Test
    public void loadFromDiskShowsTheFilesValuesAndClearDropsThem() throws Exception {
        standIn(null);
        File f = savedThenTimingChanged();

        TestApp.choose(f);
        TestApp.menu(frame.mECU, frame.miECULoad);
        assertTrue(ecu.isLoadedData());
        // While file data is loaded, the menu title reads ECU/Logfile and the getters return the
        // file's values. Clear puts both back to the ECU's.
        assertEquals("ECU/Logfile", frame.mECU.getText());
        assertEquals("the file's timing", 0, ecu.getIgnAdvTable()[0]);

        TestApp.menu(frame.mECU, frame.miClear);
        assertFalse(ecu.isLoadedData());
        assertEquals("ECU", frame.mECU.getText());
        assertEquals("the ECU's timing", 5, ecu.getIgnAdvTable()[0]);
    }

    @Test
    public void loadFromDiskOfADatalogIsRefused() throws Exception {
        standIn(null);
        List<String> errors = TestApp.errors();
        TestApp.choose(LogFile.run(10));
        TestApp.menu(frame.mECU, frame.miECULoad);
        assertEquals("[Failed: java.io.IOException: Not a saved ECU file]", errors.toString());
        assertFalse(ecu.isLoadedData());
    }

    @Test
    public void saveToECUWritesTheLoadedFile() throws Exception {
        ECUStandIn s = standIn(null);
        File f = savedThenTimingChanged();
        // Byte 1 of the table under key 0xe1 is 128 plus the first timing value. That gives 133
        // for 5, and 128 once the file's 0 is pushed.
        assertEquals(133, s.tables.get(0xe1)[1]);

        ecu.load(f.getPath());
        TestApp.menu(frame.mECU, frame.miPush);
        assertEquals("timing written back", 128, s.tables.get(0xe1)[1]);
    }

    @Test
    public void saveToECUOfAnIncompatibleFileIsRefused() throws Exception {
        standIn(null);
        TestApp.menu(frame.mECU, frame.miLoadAll);
        File f = saveToDisk();

        // A second ECUStandIn with another capability ID list. Pushing the file saved from the
        // first must be refused.
        standIn("1,2,3,4,5,6,7,9,A,B,C,D,E");
        ecu.load(f.getPath());
        List<String> errors = TestApp.errors();
        TestApp.menu(frame.mECU, frame.miPush);
        assertEquals("[Loaded data is not compatible with ECU feature set.]", errors.toString());
    }
}

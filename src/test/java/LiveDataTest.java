/*
 * Drives the shared main window against an ECUStandIn served on a local port, covering Stream
 * On/Off, Capture to files, autoframe trimming, the Captured Values column and the LED. setUp
 * gives each test a fresh ECUStandIn with 5 ms frames, an empty Dataset and a new temporary
 * directory as the last directory, so auto-named capture files land there. tearDown stops any
 * capture still running and takes the ECU offline. Streaming and capture run off the test thread,
 * so the tests poll with waitFor instead of reading counts at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import car.ECU;
import data.Datablock;
import data.Dataset;
import data.Environment;
import ecu.ECUStandIn;

/** Stream On/Off, Capture to a file and Captured values, against the stand-in. */
public class LiveDataTest {
    MainFrameJFC frame;
    ECUStandIn standIn;
    /**
     * The Dataset from getInstance, reset in both setUp and tearDown, because blocks left over
     * from one test would count toward the next test's size checks.
     */
    Dataset dataset;
    ECU ecu;
    File dir;

    @Before
    public void setUp() throws Exception {
        standIn = TestApp.ecu(null);
        dataset = Dataset.getInstance();
        // At 5 ms a frame, waits such as "more than 50 blocks" finish quickly; tests that need
        // other pacing set the period again after setUp.
        standIn.framePeriodMillis = 5;
        frame = TestApp.frame;
        ecu = Environment.getECU();
        dataset.reset();
        dir = Files.createTempDirectory("runs").toFile();
        // Auto-named captures are written to the last directory, which is why
        // captureToAnAutoNamedFileThatOpenReadsBack looks for its file in dir.
        Environment.setLastDirectory(dir.getPath());
        // With autoframe off, a capture runs until stop(); only
        // autoframeOnCaptureKeepsTheRunFromStandstill turns it on.
        Environment.setAutoframeOnCapture(false);
        // An empty name field makes Capture pick an auto name; the "short" and "kept" tests put
        // their own text in this field.
        TestApp.onEDT(() -> TestApp.find(frame.capturePanel, JTextField.class, null).setText(""));
    }

    @After
    public void tearDown() throws Exception {
        // Ends a capture that a failed assertion left running, before the reset.
        if (dataset.isCapture())
            dataset.stopCapture();
        dataset.reset();
        ecu.setTable(new java.util.Vector());
        ecu.setOnline(false);
    }

    /**
     * Checks every 50 ms and throws once i passes 400, that is after 401 failed checks or about 20
     * seconds, with the AssertionError naming what was awaited.
     */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 400)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /**
     * Clicks the capture panel's Capture button and waits for the window to be idle, so the file
     * name is already set in the Dataset when this returns.
     */
    void capture() throws Exception {
        TestApp.click(frame.capturePanel, "Capture");
        TestApp.waitIdle();
    }

    /**
     * The ECU menu's Capture item ends the running capture; TestApp.menu waits for idle, so
     * effects such as deleting a short file can be seen on return.
     */
    void stop() throws Exception {
        TestApp.menu(frame.mECU, frame.miCapture);
    }

    @Test
    public void streamOnShowsTheValuesAndStreamOffStops() throws Exception {
        TestApp.menu(frame.mECU, frame.miStream);
        waitFor("blocks", () -> dataset.getDatablocks().size() > 50);
        assertTrue(ecu.isStreaming());
        String rpm = frame.gphPanel.descLabels[0].getText();
        assertFalse("RPM shown", rpm.isEmpty());
        // A changing label shows the display follows the stream and does not only show its first
        // value.
        waitFor("the label to follow", () -> !rpm.equals(frame.gphPanel.descLabels[0].getText()));

        // Picking Stream a second time turns it off.
        TestApp.menu(frame.mECU, frame.miStream);
        assertFalse(ecu.isStreaming());
        // 200 ms lets blocks already on their way arrive; the count must then stay the same for
        // another 300 ms.
        Thread.sleep(200);
        int blocks = dataset.getDatablocks().size();
        Thread.sleep(300);
        assertEquals("no more blocks", blocks, dataset.getDatablocks().size());
    }

    @Test
    public void captureToAnAutoNamedFileThatOpenReadsBack() throws Exception {
        capture();
        // The first capture into the empty dir is expected to be named "run", then today's date in
        // the configured format, then the counter "-1.dat".
        String name = "run" + new SimpleDateFormat(Environment.getCaptureFilenameDateFormat()).format(new Date()) + "-1.dat";
        File f = new File(dir, name);
        assertEquals(f.getPath(), dataset.getFilename());
        waitFor("blocks", () -> dataset.getDatablocks().size() > 20);
        stop();
        assertFalse(dataset.isCapture());
        int blocks = dataset.getDatablocks().size();

        // Empties the Dataset so that the block count checked afterwards comes only from File >
        // Open, whose chooser is answered with f.
        dataset.reset();
        TestApp.choose(f);
        TestApp.menu(TestApp.menu(0), frame.miOpen);
        assertEquals(f.getPath(), dataset.getFilename());
        // The check is >= because the capture may add blocks after the count was taken and before
        // it stopped.
        assertTrue(dataset.getDatablocks().size() >= blocks);
    }

    @Test
    public void captureOfFewerThanFiveBlocksIsDeleted() throws Exception {
        // With 2000 ms between frames, fewer than five blocks arrive before stop, so the capture
        // file is deleted and the Dataset ends up empty.
        standIn.framePeriodMillis = 2000;
        TestApp.onEDT(() -> TestApp.find(frame.capturePanel, JTextField.class, null).setText("short"));
        capture();
        File f = new File(dataset.getFilename());
        assertTrue(f.exists());
        stop();
        assertFalse("file deleted", f.exists());
        assertEquals(0, dataset.getDatablocks().size());
    }

    @Test
    public void aCaptureThatFailsKeepsTheFileAlreadyThere() throws Exception {
        // A three-byte file named kept.dat exists before the capture; with auto names off, a
        // capture named "kept" is aimed at it.
        File f = new File(dir, "kept.dat");
        Files.write(f.toPath(), new byte[] { 1, 2, 3 });
        Environment.setAutoFilenameOnCapture(false);
        String port = Environment.getPortID();
        // Binding port 0 gets a free port, and closing it leaves nothing listening there, so the
        // capture's connection attempt fails.
        ServerSocket closed = new ServerSocket(0);
        Environment.setPortID(Integer.toString(closed.getLocalPort()));
        closed.close();
        TestApp.onEDT(() -> TestApp.find(frame.capturePanel, JTextField.class, null).setText("kept"));
        List<String> errors = TestApp.errors();
        capture();
        // The port is restored before the asserts, so a failing assert does not leave the dead
        // port for later tests.
        Environment.setPortID(port);
        // Exactly one error dialog is expected, and a length still of 3 shows the existing file
        // was not overwritten.
        assertEquals(errors.toString(), 1, errors.size());
        assertEquals("the file kept", 3, f.length());
    }

    @Test
    public void theAutoFileNameIsCountedUp() throws Exception {
        capture();
        waitFor("blocks", () -> dataset.getDatablocks().size() > 10);
        stop();
        String first = dataset.getFilename();
        capture();
        String second = dataset.getFilename();
        waitFor("blocks", () -> dataset.getDatablocks().size() > 10);
        stop();
        assertTrue(first, first.endsWith("-1.dat"));
        assertEquals(first.replace("-1.dat", "-2.dat"), second);
        assertTrue(new File(first).exists() && new File(second).exists());
    }

    @Test
    public void autoframeOnCaptureKeepsTheRunFromStandstill() throws Exception {
        Environment.setAutoframeOnCapture(true);
        capture();
        waitFor("the capture to stop itself", () -> !dataset.isCapture());
        List<Datablock> blocks = dataset.getDatablocks();
        int speed = dataset.getTOC().indexOf("LatestSpeed");
        // The trimmed run starts at speed 0, reaches the top speed of 48 and has fewer than 260
        // blocks, and the stream is stopped afterwards.
        assertEquals("starts still", 0f, blocks.get(0).getValues()[speed], 0f);
        float max = 0;
        for (Datablock b : blocks)
            max = Math.max(max, b.getValues()[speed]);
        assertEquals("reaches the top speed", 48f, max, 0f);
        assertTrue("trimmed: " + blocks.size(), blocks.size() < 260);
        assertFalse("the stream stopped", ecu.isStreaming());

        // A second capture without autoframe checks that block timestamps strictly increase.
        Environment.setAutoframeOnCapture(false);
        capture();
        waitFor("blocks", () -> dataset.getDatablocks().size() > 20);
        stop();
        blocks = dataset.getDatablocks();
        for (int i = 1; i < blocks.size(); i++)
            assertTrue("block " + i + " after the one before", blocks.get(i).getTimestamp() > blocks.get(i - 1).getTimestamp());
    }

    @Test
    public void capturedValuesAddAColumnToTheStream() throws Exception {
        // The answer is set up before the menu pick, so that its timer is already polling when the
        // selection dialog appears.
        TestApp.answer("ECU Captured Values Selection", d -> {
            ECUDataDialog e = (ECUDataDialog) d;
            JList list = e.sourceList;
            for (int i = 0; i < list.getModel().getSize(); i++)
                if ("Timing".equals(list.getModel().getElementAt(i)))
                    list.setSelectedIndex(i);
            TestApp.click(d.getContentPane(), "Add");
            TestApp.click(d.getContentPane(), "OK");
        });
        TestApp.menu(frame.mECU, frame.miCapturedValues);
        // Adding "Timing" is expected to put address 0x0c in the ECUStandIn's extra list.
        assertTrue(standIn.extra.toString(), standIn.extra.contains(0x0c));

        // The 77 placed at that address must show up in the AdjToolIgnDelay column of block 5.
        standIn.memory[0x0c] = 77;
        TestApp.menu(frame.mECU, frame.miStream);
        waitFor("blocks", () -> dataset.getDatablocks().size() > 5);
        int column = dataset.getTOC().indexOf("AdjToolIgnDelay");
        assertNotEquals(-1, column);
        assertEquals(77f, ((Datablock) dataset.getDatablocks().get(5)).getValues()[column], 0f);
        TestApp.menu(frame.mECU, frame.miStream);

        // The Dataset now holds streamed blocks, so a second Captured Values pick is refused with
        // one error dialog.
        List<String> errors = TestApp.errors();
        TestApp.menu(frame.mECU, frame.miCapturedValues);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("Can't alter Captured Values while viewing captured data."));
    }

    @Test
    public void theLEDFlashesWithTheStream() throws Exception {
        LED led = TestApp.find(frame.getContentPane(), LED.class, null);
        standIn.framePeriodMillis = 20;
        TestApp.menu(frame.mECU, frame.miStream);
        boolean sawOn = false, sawOff = false;
        // Samples up to 60 times, 50 ms apart, and stops early once the LED has been seen both
        // green and on, and off.
        for (int i = 0; i < 60 && !(sawOn && sawOff); i++) {
            Thread.sleep(50);
            sawOn |= led.state && Color.green.equals(led.onColor);
            sawOff |= !led.state;
        }
        TestApp.menu(frame.mECU, frame.miStream);
        assertTrue("green", sawOn);
        assertTrue("flashed off", sawOff);
    }
}

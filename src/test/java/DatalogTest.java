/*
 * Drives the running application's menus against datalogs made by LogFile and checks the shared
 * Dataset and Calcset singletons after each job. The jobs are open, save, export, close, notes,
 * graph display, scaling, value choice, and the Display jobs that reframe, smooth, resample and
 * clip the log. The file chooser's answer is set with TestApp.choose before the menu call that
 * needs it. Because the singletons outlive each test, setUp takes the ECU offline and empties the
 * dataset, and tearDown empties it again. In a loaded log, column 0 holds the timestamp in
 * microseconds and column 1 holds 3750000 divided by the RPM. The values of a LogFile.write row
 * fill the columns from 1 on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import data.Calcset;
import data.Datablock;
import data.Dataset;
import data.Environment;

/** The File, Edit > Notes and Display jobs, and the graph's keys, on a datalog. */
public class DatalogTest {
    /**
     * Fetched again in setUp for each test. The three menus are taken by index 0, 1 and 2.
     */
    MainFrameJFC frame;
    Dataset dataset;
    JMenu file, edit, display;

    @Before
    public void setUp() throws Exception {
        frame = TestApp.start();
        Environment.getECU().setOnline(false);
        dataset = Dataset.getInstance();
        // Drops any log an earlier test left before this test starts.
        TestApp.onEDT(() -> dataset.reset());
        file = TestApp.menu(0);
        edit = TestApp.menu(1);
        display = TestApp.menu(2);
    }

    /**
     * Sets the chooser's answer before clicking Open, then checks that the dataset took the file's
     * path. Every test that loads a log relies on that check.
     */
    void open(File f) throws Exception {
        TestApp.choose(f);
        TestApp.menu(file, frame.miOpen);
        assertEquals(f.getPath(), dataset.getFilename());
    }

    @After
    public void tearDown() throws Exception {
        TestApp.onEDT(() -> dataset.reset());
    }

    /**
     * Each element is a Datablock. value(block, column) reads one float of its values array.
     */
    Vector blocks() {
        return dataset.getDatablocks();
    }

    float value(int block, int column) {
        return ((Datablock) blocks().get(block)).getValues()[column];
    }

    @Test
    public void openSaveAsAndSave() throws Exception {
        // A 100-block log made with the flag set. The Calcset must have data once it is loaded.
        open(LogFile.run(100, true));
        assertEquals(100, blocks().size());
        assertTrue(Calcset.getInstance().hasData());

        File copy = File.createTempFile("copy", ".dat");
        TestApp.choose(copy);
        TestApp.menu(file, frame.miSaveAs);
        assertEquals(copy.getPath(), dataset.getFilename());

        // Blocks from 50 on are dropped in memory, so Save writes 50 blocks to the copy that Save
        // As chose.
        dataset.removeDatablocks(50, -1);
        TestApp.menu(file, frame.miSave);
        open(copy);
        assertEquals(50, blocks().size());
        // Block 1 of a run log is at 2050 RPM, so after the round trip column 1 is 3750000/2050,
        // about 1829.27.
        assertEquals(3750000f / 2050, value(1, 1), 0.01f);
        // The ECU identity read back from the reopened copy must still be ID 2 and serial version
        // 0x0102.
        assertEquals("the ECU ID kept", 2, Environment.getECU().getECUID());
        assertEquals("the serial version kept", 0x0102, Environment.getECU().getSerialVer());
    }

    @Test
    public void exportAsTextAndCsv() throws Exception {
        open(LogFile.run(10));
        // Only RPM and Speed are displayed, so export writes the timestamp and these two: three
        // columns.
        Calcset.getInstance().setDisplayDescsByName(new String[] { "RPM", "Speed" });
        for (String ext : new String[] { ".txt", ".csv" }) {
            File out = new File(Files.createTempDirectory("export").toFile(), "values" + ext);
            TestApp.choose(out);
            TestApp.menu(file, frame.miExport);
            List<String> lines = Files.readAllLines(out.toPath());
            // 10 blocks plus one header line make 11 lines.
            assertEquals("a header and a row a block", 11, lines.size());
            assertTrue(lines.get(0), lines.get(0).startsWith("Timestamp (us),RPM (rpm),Speed ("));
            assertEquals(3, lines.get(0).split(",").length);
            assertTrue(lines.get(2), lines.get(2).startsWith("50000,2050,"));
        }
    }

    @Test
    public void closeDropsTheLog() throws Exception {
        open(LogFile.run(10));
        TestApp.menu(file, frame.miClose);
        assertNull(dataset.getFilename());
        assertEquals(0, blocks().size());
        assertFalse(Calcset.getInstance().hasData());
    }

    @Test
    public void notesAreSavedWithTheLog() throws Exception {
        open(LogFile.run(10));
        // The dialog's answer is set up before the menu call that opens it. Every dialog in these
        // tests is handled in this order.
        TestApp.answer("File Notes", d -> {
            ((CommentsDialog) d).setComments("launch at the strip");
            TestApp.click(d.getContentPane(), "OK");
        });
        TestApp.menu(edit, frame.miProperties);
        assertEquals("launch at the strip", dataset.getComment());
        TestApp.menu(file, frame.miSave);
        // The path is kept here because Close clears the dataset's filename.
        String name = dataset.getFilename();
        TestApp.menu(file, frame.miClose);
        open(new File(name));
        assertEquals("launch at the strip", dataset.getComment());
    }

    @Test
    public void defaultNotesStartEachNewLog() throws Exception {
        TestApp.answer("File Notes", d -> {
            ((CommentsDialog) d).setComments("car: red");
            TestApp.click(d.getContentPane(), "OK");
        });
        TestApp.menu(edit, frame.miDefaultProperties);
        // The stored default comes back with a newline before the typed text. The empty log, and
        // each log after a reset, starts with it.
        assertEquals("\ncar: red", Environment.getDefaultComment());
        assertEquals("the empty log takes them", "\ncar: red", dataset.getComment());
        dataset.reset();
        assertEquals("\ncar: red", dataset.getComment());
    }

    @Test
    public void graphAndBlank() throws Exception {
        // Blank turns the graph panel off and hides it, and Graph restores both.
        TestApp.menu(display, frame.miBlank);
        assertFalse(frame.gphPanel.isOn());
        assertFalse(frame.gphPanel.isShowing());
        TestApp.menu(display, frame.miGraph);
        assertTrue(frame.gphPanel.isOn());
        assertTrue(frame.gphPanel.isShowing());
    }

    @Test
    public void scaleSetsTheGraphWidth() throws Exception {
        TestApp.answer("Graph Scale", d -> {
            ((ScaleDialog) d).slider.setValue(40);
            TestApp.click(d.getContentPane(), "OK");
        });
        TestApp.menu(display, frame.miScale);
        // Slider position 40 is expected to give a graph x width of 10000000, with the same value
        // stored in Environment.
        assertEquals(10000000f, frame.gphPanel.getLastXWidth(), 1f);
        assertEquals("kept in the settings", 10000000f, Environment.getGraphXScale(), 1f);
    }

    @Test
    public void valuesPicksTheShownValuesOfALoadedLog() throws Exception {
        open(LogFile.run(10));
        Calcset.getInstance().setDisplayDescsByName(new String[] { "RPM", "Timing" });
        // An array so that the dialog handler can pass the Down button's state back to the test
        // body.
        final boolean[] down = { true };
        TestApp.answer("Display values selection", d -> {
            CalcsetDialog c = (CalcsetDialog) d;
            // Speed moves to the displayed list and Timing moves back out. The test expects no
            // right-list selection after these moves, which leaves Down disabled.
            c.leftList.setSelectedValue("Speed", false);
            TestApp.click(d.getContentPane(), "-->");
            c.rightList.setSelectedValue("Timing", false);
            TestApp.click(d.getContentPane(), "<--");
            down[0] = c.downBtn.isEnabled();
            TestApp.click(d.getContentPane(), "OK");
        });
        TestApp.menu(display, frame.miValues);
        assertFalse("Down with nothing selected", down[0]);
        assertNotEquals(-1, Calcset.getInstance().indexOfDisplayDesc("Speed"));
        assertEquals(-1, Calcset.getInstance().indexOfDisplayDesc("Timing"));
        // The graph panel keeps one label for each displayed value.
        assertEquals("a label a value", Calcset.getInstance().getDisplayDescs().length, frame.gphPanel.descLabels.length);
    }

    @Test
    public void autoframeKeepsTheRunFromStandstill() throws Exception {
        // still to block 60, then faster to the top speed at block 119, then slowing to a stop
        open(LogFile.write(200, i -> new float[] { 1000, 80, 40, i < 60 ? 0 : i < 120 ? i - 60 : Math.max(0, 170 - i) }));
        // Speed is 59 at block 119, 50 at block 120, and falls to 0 at block 170. Autoframe must
        // keep blocks 41 to 138, 98 in all, with speed 0 in the first and 170 - 138 = 32 in the
        // last.
        TestApp.menu(display, frame.miAutoFrame);
        assertEquals("blocks 41 to 138", 98, blocks().size());
        assertEquals("time rebased", 0f, value(0, 0), 0f);
        assertEquals(0f, value(0, 4), 0f);
        assertEquals(32f, value(97, 4), 0f);
    }

    @Test
    public void autoframeOfALogWhereTheCarNeverMovesIsRefused() throws Exception {
        open(LogFile.write(50, i -> new float[] { 1000, 80, 40, 0 }));
        List<String> errors = TestApp.errors();
        TestApp.menu(display, frame.miAutoFrame);
        // A log whose speed is always 0 gets this error and keeps all 50 blocks.
        assertEquals("[Failed: Inappropriate data for autoframe operation.]", errors.toString());
        assertEquals(50, blocks().size());
    }

    @Test
    public void smoothRPMRampsFlatRuns() throws Exception {
        float[] mpr = { 1000, 900, 900, 900, 600, 500 };
        open(LogFile.write(mpr.length, i -> new float[] { mpr[i], 80, 40, 0 }));
        // The flat 900 run at blocks 1 to 3 is expected to become a straight line from 900 at
        // block 1 to 600 at block 4. That puts 800 at block 2 and 700 at block 3.
        TestApp.menu(display, frame.miSmoothRPM);
        assertEquals(800f, value(2, 1), 0.01f);
        assertEquals(700f, value(3, 1), 0.01f);
        assertTrue(dataset.isRPMSmooth());
    }

    @Test
    public void smoothRPMRefusesTooMuchVariationAndKeepsTheLog() throws Exception {
        float[] mpr = { 1000, 900, 900, 950, 900, 900, 900, 800 };
        open(LogFile.write(mpr.length, i -> new float[] { mpr[i], 80, 40, 0 }));
        List<String> errors = TestApp.errors();
        // The 950 step inside the flat run must raise one error and leave every value as written.
        TestApp.menu(display, frame.miSmoothRPM);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("Too much variation in RPM signal"));
        for (int i = 0; i < mpr.length; i++)
            assertEquals(mpr[i], value(i, 1), 0f);
    }

    @Test
    public void normalizeTimeResamplesEvery50ms() throws Exception {
        open(LogFile.write(4, i -> new float[] { 1000, 80 + 10 * i, 40, 0 }));
        for (int i = 0; i < 4; i++)
            ((Datablock) blocks().get(i)).getValues()[0] = i * 75000f;
        TestApp.menu(display, frame.miNormalizeTime);
        // Resampling every 50000 us over 0 to 225000 gives samples at 0, 50000, 100000, 150000 and
        // 200000: five blocks. At 100000, column 2 lies between 90 (at 75000) and 100 (at 150000),
        // which gives about 93.33.
        assertEquals(5, blocks().size());
        assertEquals(100000f, value(2, 0), 0f);
        assertEquals("interpolated", 80 + 10 * (100000f / 75000f), value(2, 2), 0.01f);
        assertTrue(dataset.isTimeNormalized());

        // a capture kept from before the car moved starts after 0
        open(LogFile.write(4, i -> new float[] { 1000, 80 + 10 * i, 40, 0 }));
        // With the first sample at 25000 us, the samples fall at 25000, 75000, 125000, 175000 and
        // 225000. So block 2 is at 125000 and no error is shown.
        for (int i = 0; i < 4; i++)
            ((Datablock) blocks().get(i)).getValues()[0] = 25000f + i * 75000f;
        List<String> errors = TestApp.errors();
        TestApp.menu(display, frame.miNormalizeTime);
        assertEquals("[]", errors.toString());
        assertEquals(5, blocks().size());
        assertEquals(125000f, value(2, 0), 0f);
    }

    @Test
    public void normalizeRPMResamplesTheRise() throws Exception {
        open(LogFile.write(3, i -> new float[] { 1000 - 16 * i, 80, 40, 0 }));
        TestApp.menu(display, frame.miNormalizeRPM);
        assertTrue(dataset.isRPMNormalized());
        // 3750 to 3874 rpm, resampled at the next multiple of 8 rpm and every 8 rpm after it
        assertEquals(16, blocks().size());
        // Column 1 values 1000, 984 and 968 give 3750, about 3811 and about 3874 RPM. Resampling
        // from 3752 to 3872 in steps of 8 gives (3872 - 3752)/8 + 1 = 16 blocks, each checked by
        // turning column 1 back into RPM.
        for (int i = 0; i < blocks().size(); i++)
            assertEquals(3752f + 8 * i, 3750000f / value(i, 1), 0.1f);
    }

    @Test
    public void clipToStartAndEnd() throws Exception {
        open(LogFile.run(100));
        // Position 30 marks block 30. Clip Start drops blocks 0 to 29, leaving 70, and the new
        // first block has 2000 + 50*30 = 3500 RPM.
        TestApp.onEDT(() -> frame.gphPanel.timeSlider.setValue(30));
        TestApp.menu(display, frame.miClipStart);
        assertEquals(70, blocks().size());
        assertEquals("time rebased", 0f, value(0, 0), 0f);
        assertEquals(3750000f / (2000 + 50 * 30), value(0, 1), 0.01f);

        // Position 9 on the clipped log. Clip End keeps blocks 0 to 9.
        TestApp.onEDT(() -> frame.gphPanel.timeSlider.setValue(9));
        TestApp.menu(display, frame.miClipEnd);
        assertEquals(10, blocks().size());
    }

    @Test
    public void torqueStaysTheSameWhenTheLogIsClipped() throws Exception {
        open(LogFile.run(100));
        Calcset calcset = Calcset.getInstance();
        calcset.setDisplayDescsByName(new String[] { "RPM", "Torque" });
        // the running average shows from block 6 on
        float torque = ((Datablock) calcset.getDatablocks().get(6)).getValues()[2];
        TestApp.onEDT(() -> frame.gphPanel.timeSlider.setValue(59));
        TestApp.menu(display, frame.miClipEnd);
        assertEquals(60, blocks().size());
        assertEquals(torque, ((Datablock) calcset.getDatablocks().get(6)).getValues()[2], 0.01f);
    }

    @Test
    public void theSliderShowsEachValueAndTheCheckBoxesHideTraces() throws Exception {
        open(LogFile.run(100));
        TestApp.onEDT(() -> frame.gphPanel.timeSlider.setValue(40));
        // At position 40, a run log's first label shows 2000 + 50*40 = 4000 RPM and the time text
        // shows 40 * 50000 us = 2.00 s.
        assertEquals("4000", frame.gphPanel.descLabels[0].getText());
        assertEquals("2.00", frame.gphPanel.timeText.getText());

        // Each click on the first name check box flips whether graph function 0 is displayed.
        TestApp.onEDT(() -> frame.gphPanel.nameCheckBoxes[0].doClick());
        assertFalse(frame.gphPanel.graphDescs[0].displayed);
        TestApp.onEDT(() -> frame.gphPanel.nameCheckBoxes[0].doClick());
        assertTrue(frame.gphPanel.graphDescs[0].displayed);
    }

    /**
     * Runs the action bound to the key in the component's WHEN_FOCUSED input map, with no key
     * event; a modifier value of 0 means no modifiers. A key with no binding gives a null action,
     * so the call throws a NullPointerException.
     */
    static void press(JComponent c, int key) {
        Object name = c.getInputMap(JComponent.WHEN_FOCUSED).get(KeyStroke.getKeyStroke(key, 0));
        Action action = c.getActionMap().get(name);
        action.actionPerformed(null);
    }

    @Test
    public void quickKeysToggleTheirValue() throws Exception {
        open(LogFile.run(10));
        String[] names = { "FrontO2", "RPM", "Timing", "AirFlow", "IntTemp", "CoolTmp", "Speed" };
        int[] keys = { 'O', 'R', 'T', 'A', 'I', 'C', 'S' };
        Calcset calcset = Calcset.getInstance();
        // Each key is pressed once. It must flip its named value into or out of the displayed
        // list, whatever its state was before.
        for (int i = 0; i < keys.length; i++) {
            boolean shown = calcset.indexOfDisplayDesc(names[i]) != -1;
            final int key = keys[i];
            TestApp.onEDT(() -> press(frame.gphPanel.timeSlider, key));
            assertEquals(names[i], !shown, calcset.indexOfDisplayDesc(names[i]) != -1);
        }
    }

    @Test
    public void theKKeyTogglesKnock() throws Exception {
        open(LogFile.run(10));
        Calcset calcset = Calcset.getInstance();
        TestApp.onEDT(() -> press(frame.gphPanel.timeSlider, 'K'));
        assertNotEquals(-1, calcset.indexOfDisplayDesc("Knock"));
        TestApp.onEDT(() -> press(frame.gphPanel.timeSlider, 'K'));
        assertEquals(-1, calcset.indexOfDisplayDesc("Knock"));
        // Removing Knock must leave no null entry in the displayed array.
        for (int i = 0; i < calcset.getDisplayDescs().length; i++)
            assertTrue(calcset.getDisplayDescs()[i] != null);
    }
}

/*
 * Opens each table dialog of the ECU menu against an ECUStandIn, reads the values the dialog
 * shows, edits them and confirms. It then checks the bytes the ECUStandIn holds. ids mirrors the
 * list passed to TestApp.ecu, so table can find which key a capability's table is stored under.
 * Dialog handlers run through TestApp.answer and store what they read in shown, which the asserts
 * read after the menu call returns. The load tests write small binary files with DataOutputStream
 * and load them through the dialog's Load... button, confirming a Warning first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

import org.junit.After;
import org.junit.Test;

import data.Environment;
import ecu.ECUStandIn;

/** The table jobs of the ECU menu: open the dialog, see the ECU's values, edit, OK, reopen. */
public class EcuTablesTest {
    MainFrameJFC frame;
    ECUStandIn standIn;
    String ids = ECUStandIn.DEFAULT_IDS;
    /**
     * Filled by the dialog handlers and read by the asserts after the menu call. These tests use
     * only the first two slots.
     */
    final int[] shown = new int[4];

    void standIn(String capabilityIds) throws Exception {
        // Null stands for ECUStandIn.DEFAULT_IDS here, which keeps ids equal to the list that
        // table searches.
        ids = capabilityIds == null ? ECUStandIn.DEFAULT_IDS : capabilityIds;
        standIn = TestApp.ecu(capabilityIds);
        frame = TestApp.frame;
    }

    @After
    public void offline() throws Exception {
        Environment.getECU().setOnline(false);
    }

    /** The stand-in's bytes of the table with this capability ID. */
    int[] table(int id) {
        // The key is 0xe0 plus the ID's position in the comma list, matched by its uppercase hex
        // text. For example, with "2,6,9", ID 9 is at position 2 and its table is under 0xe2. An
        // ID missing from the list gives position -1, which is key 0xdf.
        List<String> list = Arrays.asList(ids.split(","));
        return standIn.tables.get(0xe0 + list.indexOf(Integer.toHexString(id).toUpperCase()));
    }

    /**
     * The answer is set up before the menu item that opens the dialog.
     */
    void open(JMenuItem item, String title, Consumer<JDialog> edit) throws Exception {
        TestApp.answer(title, edit);
        TestApp.menu(frame.mECU, item);
    }

    /**
     * try-with-resources closes the stream, so the bytes are written out before the dialog reads
     * the file.
     */
    static File file(Consumer<DataOutputStream> writer) throws Exception {
        File f = File.createTempFile("table", ".dat");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            writer.accept(out);
        }
        return f;
    }

    /**
     * Writes n big-endian ints: 0, step, 2*step and so on. The checked exception is rethrown
     * unchecked because a Consumer cannot throw it.
     */
    static void writeInts(DataOutputStream out, int n, int step) {
        try {
            for (int i = 0; i < n; i++)
                out.writeInt(i * step);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void timingEditAndLoad() throws Exception {
        standIn(null);
        open(frame.miTiming, "Timing Adjustment", d -> {
            TimingDialog t = (TimingDialog) d;
            shown[0] = t.getValue(0);
            t.setValue(0, 5);
            TestApp.click(d.getContentPane(), "OK");
        });
        assertEquals(0, shown[0]);
        // Timing 5 in cell 0 becomes 128 + 5 = 133 in byte 1 of the capability 2 table.
        assertEquals(133, table(2)[1]);

        // Sixteen ints from 0 to 15. Cell 3 must come back as 128 + 3 in byte 4.
        final File tmg = file(out -> writeInts(out, 16, 1));
        open(frame.miTiming, "Timing Adjustment", d -> {
            shown[0] = ((TimingDialog) d).getValue(0);
            // The Warning answer and the file choice are set inside the Timing dialog's handler,
            // before Load... is clicked.
            TestApp.answer("Warning", w -> TestApp.click(w.getContentPane(), "OK"));
            TestApp.choose(tmg);
            TestApp.click(d.getContentPane(), "Load...");
            TestApp.click(d.getContentPane(), "OK");
        });
        assertEquals("the ECU's value shown", 5, shown[0]);
        assertEquals(128 + 3, table(2)[1 + 3]);
    }

    @Test
    public void fuelEditAndLoad() throws Exception {
        standIn(null);
        open(frame.miFuel, "Fuel Adjustment", d -> {
            FuelDialog f = (FuelDialog) d;
            shown[0] = f.getValue(0);
            shown[1] = f.getDeadTime();
            f.setValue(0, 10);
            TestApp.click(d.getContentPane(), "OK");
        });
        assertEquals(0, shown[0]);
        assertEquals(195, shown[1]);
        // Fuel 10 in cell 0 is expected as 128 + 26 in byte 1.
        assertEquals(128 + 26, table(1)[1]);

        // Seventeen ints 0, 2, 4 and so on, then the dead time "300" in modified UTF-8. Cell 2
        // holds 4 and is expected as 128 + 10, and dead time 300 as 20 in byte 18.
        final File flt = file(out -> {
            writeInts(out, 17, 2);
            try {
                out.writeUTF("300");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        open(frame.miFuel, "Fuel Adjustment", d -> {
            shown[0] = ((FuelDialog) d).getValue(0);
            TestApp.answer("Warning", w -> TestApp.click(w.getContentPane(), "OK"));
            TestApp.choose(flt);
            TestApp.click(d.getContentPane(), "Load...");
            TestApp.click(d.getContentPane(), "OK");
        });
        assertEquals(10, shown[0]);
        assertEquals("4 % in cell 2", 128 + 10, table(1)[1 + 2]);
        assertEquals("dead time 300", 20, table(1)[18]);
    }

    @Test
    public void airflowBothTabs() throws Exception {
        standIn(null);
        open(frame.miMAFComp, "MAF Compensation", d -> {
            MAFCompDialog m = (MAFCompDialog) d;
            shown[0] = m.getMAFValue(0);
            shown[1] = m.getVEValue(0);
            m.setMAFValue(0, 25);
            m.setVEValue(0, 105);
            m.setSDEnable(true);
            m.setMAFClamp(3188);
            TestApp.click(d.getContentPane(), "OK");
        });
        assertEquals(0, shown[0]);
        assertEquals(100, shown[1]);
        // MAF 25 is expected as 128 + 32 in byte 0 of table 6, and VE 105 as 128 + 6 in table 9.
        // Byte 19 of table 9 holds the enable flag in bit 0x80 and the clamp in bits 0x7e, where
        // 3188 must read back as 126.
        assertEquals(128 + 32, table(6)[0]);
        assertEquals(128 + 6, table(9)[0]);
        assertEquals(0x80, table(9)[19] & 0x80);
        assertEquals("3150 Hz", 126, table(9)[19] & 0x7e);
    }

    @Test
    public void rpmLimitsV2() throws Exception {
        standIn(null);
        open(frame.miRPMs, "RPM limits and values", d -> {
            RPMDialog r = (RPMDialog) d;
            shown[0] = r.getLaunchRPM();
            shown[1] = r.getShiftRPM();
            r.setShiftRPM(6000);
            r.setLaunchSpeed(400);
            TestApp.click(d.getContentPane(), "OK");
        });
        assertEquals(4000, shown[0]);
        assertEquals(5500, shown[1]);
        // Shift 6000 is read big-endian from bytes 5 and 6 as 625. Launch speed 400 is expected as
        // 255 in byte 7.
        assertEquals(625, table(8)[5] * 256 + table(8)[6]);
        assertEquals("launch speed 317 mph", 255, table(8)[7]);
    }

    @Test
    public void rpmLimitsV1() throws Exception {
        // The ID list 1,2,4,5,C gives the V1 RPM layout in table 4, where rev 8000 reads back as
        // 468.
        standIn("1,2,4,5,C");
        open(frame.miRPMs, "RPM limits and values", d -> {
            RPMDialog r = (RPMDialog) d;
            shown[0] = r.getRevRPM();
            r.setRevRPM(8000);
            TestApp.click(d.getContentPane(), "OK");
        });
        assertEquals(7500, shown[0]);
        assertEquals(468, table(4)[3] * 256 + table(4)[4]);

        // setRPMTable gets the same array twice, changed in between. The second call must still
        // write, giving 625 for 6000.
        int[] rpm = Environment.getECU().getRPMTable();
        rpm[2] = 7000;
        Environment.getECU().setRPMTable(rpm);
        rpm[2] = 6000;
        Environment.getECU().setRPMTable(rpm);
        assertEquals("the same array edited again is written", 625, table(4)[3] * 256 + table(4)[4]);
    }

    @Test
    public void tps() throws Exception {
        standIn(null);
        open(frame.miTPS, "TPS and Idle Switch Control", d -> {
            TPSDialog t = (TPSDialog) d;
            shown[0] = t.getTPSScale();
            t.setTPSScale(150);
            t.setAdjustTPS(true);
            TestApp.click(d.getContentPane(), "OK");
        });
        assertEquals(100, shown[0]);
        // Scale 150 is expected as 128 + 64 in byte 1, and the adjust switch as bit 8 of byte 2.
        assertEquals(128 + 64, table(0x0b)[1]);
        assertEquals(8, table(0x0b)[2] & 8);

        open(frame.miTPS, "TPS and Idle Switch Control", d -> {
            TPSDialog t = (TPSDialog) d;
            t.setTPSScale(200);
            t.setTPSOffset(-128);
            TestApp.click(d.getContentPane(), "OK");
        });
        // Scale 200 and offset -128 are expected as 255 and 127. Reopening shows 199 and -127, so
        // the dialog reads back what the ECU holds.
        assertEquals("199 %", 255, table(0x0b)[1]);
        assertEquals("offset -127", 127, table(0x0b)[0]);
        open(frame.miTPS, "TPS and Idle Switch Control", d -> {
            TPSDialog t = (TPSDialog) d;
            shown[0] = t.getTPSScale();
            shown[1] = t.getTPSOffset();
            TestApp.click(d.getContentPane(), "Cancel");
        });
        assertEquals("what the ECU holds shown", 199, shown[0]);
        assertEquals(-127, shown[1]);
    }

    @Test
    public void antilag() throws Exception {
        standIn(null);
        open(frame.miALS, "Antilag Control", d -> {
            ALSDialog a = (ALSDialog) d;
            shown[0] = a.getRPM();
            a.setRPM(5000);
            a.setALSEnable(true);
            TestApp.click(d.getContentPane(), "OK");
        });
        assertEquals(4000, shown[0]);
        // RPM 5000 is expected as 160 in byte 3, and the enable switch as bit 0 of byte 0.
        assertEquals(160, table(7)[3]);
        assertEquals(1, table(7)[0] & 1);
    }

    @Test
    public void knock() throws Exception {
        standIn(null);
        open(frame.miKnock, "Knock Sensor Control", d -> {
            KnockDialog k = (KnockDialog) d;
            shown[0] = k.getRPM();
            k.setRPM(4000);
            TestApp.click(d.getContentPane(), "OK");
        });
        assertEquals(3000, shown[0]);
        // RPM 4000 is expected as 128 in byte 0 of table 0x0d.
        assertEquals(128, table(0x0d)[0]);
    }

    @Test
    public void nitrous() throws Exception {
        standIn(null);
        open(frame.miN2O, "Nitrous Control - FPR solenoid", d -> {
            N2ODialog n = (N2ODialog) d;
            shown[0] = n.getLoRPM();
            n.setLoRPM(3500);
            n.setSpeed(400);
            n.setN2OEnable(true);
            TestApp.click(d.getContentPane(), "OK");
        });
        assertEquals(3000, shown[0]);
        // Low RPM 3500 is expected as 112 in byte 0, speed 400 as 255 in byte 3, and enable as bit
        // 0x80 of byte 5.
        assertEquals(112, table(0x0e)[0]);
        assertEquals("speed 317 mph", 255, table(0x0e)[3]);
        assertEquals(0x80, table(0x0e)[5] & 0x80);
    }

    @Test
    public void dash() throws Exception {
        standIn(null);
        open(frame.miDash, "Dash Control", d -> {
            DashDialog g = (DashDialog) d;
            shown[0] = g.getCoolantOffset();
            g.setCoolantOffset(20);
            g.setGauge(0x90, 0xA000, 1024);
            TestApp.click(d.getContentPane(), "OK");
        });
        assertEquals(10, shown[0]);
        // Coolant offset 20 goes to byte 7, and the gauge's first argument 0x90 goes to byte 0.
        assertEquals(20, table(0x0a)[7]);
        assertEquals("battery gauge", 0x90, table(0x0a)[0]);
    }

    @Test
    public void miscellaneousSwitchesWriteAtOnce() throws Exception {
        standIn(null);
        open(frame.miMisc, "Miscellaneous", d -> {
            TestApp.click(d.getContentPane(), "Fans");
            // The tables are read inside the handler, before Done, which shows that each switch
            // writes as soon as it is clicked.
            shown[0] = table(0x0c)[0];
            TestApp.click(d.getContentPane(), "Fuel Pump");
            shown[1] = table(5)[0];
            TestApp.click(d.getContentPane(), "Done");
        });
        assertEquals("fans written before Done", 3, shown[0]);
        assertEquals(2, shown[1]);
    }

    @Test
    public void troubleCodes() throws Exception {
        standIn(null);
        final String[] text = new String[1];
        open(frame.miDTC, "DTCs (Diagnostic Trouble Codes)", d -> {
            StringBuilder labels = new StringBuilder();
            // Gathers the text of the open dialog to check the codes and descriptions it lists.
            collectText(d.getContentPane(), labels);
            text[0] = labels.toString();
            ((DTCDialog) d).set_misfire(true);
            TestApp.click(d.getContentPane(), "OK");
        });
        assertTrue(text[0], text[0].contains("0300") && text[0].contains("Random misfire detected"));
        assertTrue(text[0], text[0].contains("0135") && text[0].contains("02 sensor heater circuit malfunction (front)"));
        // Setting the misfire flag gives 4 in byte 1 of table 5. The ECUStandIn holds two codes
        // until OK/Clear empties them.
        assertEquals("flags written", 4, table(5)[1]);
        assertEquals(2, standIn.dtcs.size());

        open(frame.miDTC, "DTCs (Diagnostic Trouble Codes)", d -> TestApp.click(d.getContentPane(), "OK/Clear"));
        assertEquals("codes cleared", 0, standIn.dtcs.size());
    }

    /**
     * Walks the component tree depth first. Each JLabel or text component adds its text and a
     * newline, and every Container, labels included, is searched for children.
     */
    static void collectText(java.awt.Container c, StringBuilder out) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JLabel)
                out.append(((JLabel) child).getText()).append('\n');
            else if (child instanceof javax.swing.text.JTextComponent)
                out.append(((javax.swing.text.JTextComponent) child).getText()).append('\n');
            if (child instanceof java.awt.Container)
                collectText((java.awt.Container) child, out);
        }
    }

    @Test
    public void aTableTheECULacksIsNotSupported() throws Exception {
        // List "1" lacks capability 2, so the Timing item shows the unsupported error instead of
        // the dialog.
        standIn("1");
        List<String> errors = TestApp.errors();
        TestApp.menu(frame.mECU, frame.miTiming);
        assertEquals("[ECU does not support requested operation.]", errors.toString());
    }

    @Test
    public void airflowWithoutTheFuelAndRPMV1Tables() throws Exception {
        // List 2,6,9 lacks capabilities 1 and 4, yet the MAF dialog must still open with no error.
        standIn("2,6,9");
        List<String> errors = TestApp.errors();
        open(frame.miMAFComp, "MAF Compensation", d -> {
            shown[0] = 1;
            TestApp.click(d.getContentPane(), "Cancel");
        });
        assertEquals("[]", errors.toString());
        assertEquals("dialog shown", 1, shown[0]);
    }

    @Test
    public void nitrousKeepsNormalFPS() throws Exception {
        standIn(null);
        // Bit 0x40 of byte 5 is preset in the ECUStandIn's table and must survive an OK with no
        // edits.
        table(0x0e)[5] = 0x40;
        open(frame.miN2O, "Nitrous Control - FPR solenoid", d -> TestApp.click(d.getContentPane(), "OK"));
        assertEquals("Normal FPS kept", 0x40, table(0x0e)[5]);
    }

    @Test
    public void nitrousHolds8000rpm() throws Exception {
        standIn(null);
        open(frame.miN2O, "Nitrous Control - FPR solenoid", d -> {
            ((N2ODialog) d).setHiRPM(8000);
            TestApp.click(d.getContentPane(), "OK");
        });
        // High RPM 8000 is expected as 255 in byte 1.
        assertEquals(255, table(0x0e)[1]);
    }
}

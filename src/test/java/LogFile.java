import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes a datalog in the layout Dataset.load reads (version 3: no ECU data, or version 4 with
 * an ECU section): the stand-in's four streamed values, one block every 50 ms.
 */
class LogFile {
    interface Values {
        /** RawMPR, TBCrctdAirVolPerRev, RawFrO2Volts and LatestSpeed of block i. */
        float[] at(int i);
    }

    static final String[] TOC = { "RawMPR", "TBCrctdAirVolPerRev", "RawFrO2Volts", "LatestSpeed" };

    static File write(int blocks, Values values) throws Exception {
        return write(blocks, values, false);
    }

    /** With ecu, the log holds the stand-in's ECU ID 2, serial version 0x0102 and a timing table. */
    static File write(int blocks, Values values, boolean ecu) throws Exception {
        File f = File.createTempFile("log", ".dat");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeInt(270731304);
            out.writeInt(ecu ? 4 : 3);
            out.writeInt(ecu ? 0x0102 : 0xffff);
            out.writeUTF("test");
            out.writeUTF("notes");
            out.writeLong(0);
            out.writeInt(TOC.length);
            for (String name : TOC)
                out.writeUTF(name);
            out.writeInt(0);
            if (ecu) {
                // car/ECU.writeData's layout: magic, version, 1, cache mask (timing), ECU ID,
                // serial version, then the timing table and eleven empty ones (the fan bits too)
                for (int v : new int[] { 85132295, 4, 1, 2, 2, 0x0102, 16 })
                    out.writeInt(v);
                for (int i = 0; i < 16; i++)
                    out.writeInt(128);
                for (int i = 0; i < 11; i++)
                    out.writeInt(-1);
            }
            for (int i = 0; i < blocks; i++) {
                out.writeInt(0x55);
                out.writeFloat(i * 50000f);
                for (float v : values.at(i))
                    out.writeFloat(v);
            }
        }
        return f;
    }

    /** RPM rising from 2000 by 50 a block, speed from 0 after block 20. */
    static File run(int blocks) throws Exception {
        return run(blocks, false);
    }

    static File run(int blocks, boolean ecu) throws Exception {
        return write(blocks, i -> new float[] { 3750000f / (2000 + 50 * i), 80, 40, Math.max(0, i - 20) }, ecu);
    }
}

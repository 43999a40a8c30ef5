import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes a datalog in the layout Dataset.load reads (version 3: no ECU data): the stand-in's four
 * streamed values, one block every 50 ms.
 */
class LogFile {
    interface Values {
        /** RawMPR, TBCrctdAirVolPerRev, RawFrO2Volts and LatestSpeed of block i. */
        float[] at(int i);
    }

    static final String[] TOC = { "RawMPR", "TBCrctdAirVolPerRev", "RawFrO2Volts", "LatestSpeed" };

    static File write(int blocks, Values values) throws Exception {
        File f = File.createTempFile("log", ".dat");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeInt(270731304);
            out.writeInt(3);
            out.writeInt(0xffff);
            out.writeUTF("test");
            out.writeUTF("notes");
            out.writeLong(0);
            out.writeInt(TOC.length);
            for (String name : TOC)
                out.writeUTF(name);
            out.writeInt(0);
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
        return write(blocks, i -> new float[] { 3750000f / (2000 + 50 * i), 80, 40, Math.max(0, i - 20) });
    }
}

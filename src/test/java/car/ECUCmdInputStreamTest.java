/*
 * Feeds hand-built byte frames to ECUCmdInputStream: a stream listener must get only the data
 * bytes, and a frame whose length is too short must be skipped so that the next one is read.
 */
package car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The reader splitting the ECU's bytes into frames, as the program's link does. */
public class ECUCmdInputStreamTest {
    /** Each frame is sync, length, ID and data; its checksum is added. */
    static ECUCmdInputStream reader(int[]... frames) {
        // Writes each frame's bytes and then their sum's low byte as the checksum; for example,
        // 0x5a, 1 and the ID are followed by (0x5b + ID) & 0xff.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] frame : frames) {
            int sum = 0;
            for (int b : frame) {
                out.write(b);
                sum += b;
            }
            out.write(sum & 0xff);
        }
        return new ECUCmdInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void streamListenersGetTheDataBytesAlone() throws Exception {
        // A length of 5 covering the ID, three data bytes and the checksum gives the listener
        // three bytes.
        ECUCmdInputStream in = reader(new int[] { 0x5a, 5, ECUCmd.STREAMID, 1, 2, 3 });
        final int[] length = { -1 };
        in.addECUCmdInputStreamListener(new ECUCmdInputStreamListener() {
            public void gotECUCmd(ECUCmd cmd) {
            }

            public void gotStreamData(int[] b, int o, int l) {
                length[0] = l;
            }
        });
        in.readNext(new ECUCmd());
        assertEquals("two clock bytes and a value", 3, length[0]);
    }

    @Test
    public void aFrameWithTooShortALengthIsSkipped() throws Exception {
        // A length of 1 leaves no room for data, so readNext is expected to skip this frame and
        // return the following STREAMONRSPID frame.
        ECUCmdInputStream in = reader(new int[] { 0x5a, 1, ECUCmd.SETTABLEID }, new int[] { 0x5a, 2, ECUCmd.STREAMONRSPID });
        ECUCmd cmd = new ECUCmd();
        assertTrue(in.readNext(cmd));
        assertEquals(ECUCmd.STREAMONRSPID, cmd.getCmdID());
    }
}

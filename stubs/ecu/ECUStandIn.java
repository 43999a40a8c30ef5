/*
 * ECU stand-in: a plain stand-in for the engine computer, a device that is not rebuilt here.
 * It listens on a localhost TCP port and speaks the frame protocol of car/ECUCmd (0x5A, length,
 * ID, data, checksum; a reply's ID is the request's with 0x80 set), so the program's ECU jobs run
 * against it. Its tables and trouble codes live in memory for as long as it runs, and its stream
 * follows a made-up run: the car still, then speeding up with RPM rising, then steady.
 *
 *   java -cp target/dsmlink-1.0.jar ecu.ECUStandIn PORT [IDS]
 *
 * IDS is a comma-separated list of capability IDs (hex) for the setup reply; by default every
 * table of the ECU menu, with RPM V2. The nth listed ID gets table address 0xE0+n.
 */
package ecu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ECUStandIn {
    public static final String DEFAULT_IDS = "1,2,3,5,6,7,8,9,A,B,C,D,E";
    /** Addresses streamed always: RawMPR, TBCrctdAirVolPerRev, RawFrO2Volts, LatestSpeed. */
    static final int[] BASE = { 0x98, 0xb2, 0x92, 0x63 };
    /** Two-byte locations of data/ECULocationMap; every other address below 0xF800 is one byte. */
    static final List<Integer> WIDE = Arrays.asList(0x16, 0x57, 0x98, 0xb2, 0xd2, 0xd3, 0xd6);
    /** The run advances this much with each stream frame. */
    static final int FRAME_MILLIS = 50;

    public final ServerSocket server;
    final int[] ids;
    public final int[] memory = new int[0x10000];
    public final Map<Integer, int[]> tables = new HashMap<Integer, int[]>();
    public final List<Integer> extra = new ArrayList<Integer>();
    public final List<Integer> dtcs = new ArrayList<Integer>(Arrays.asList(0x0300, 0x0135));
    /** The time of the made-up run; a test may send the frames faster than it. */
    long runMillis;
    public volatile int framePeriodMillis = FRAME_MILLIS;

    public ECUStandIn(int port, String idList) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        String[] parts = idList.split(",");
        ids = new int[parts.length];
        for (int n = 0; n < parts.length; n++) {
            ids[n] = Integer.parseInt(parts[n].trim(), 16);
            tables.put(0xe0 + n, initialTable(ids[n]));
        }
    }

    /** Raw table bytes as car/ECU reads them, at values inside the dialogs' ranges. */
    static int[] initialTable(int id) {
        switch (id) {
            case 0x01: return fill(19, 128, 0, 128, 17, 255, 18, 13);           // fuel: 0 %, trim 0, dead time 195
            case 0x02: return fill(17, 128);                                    // timing: 0 degrees
            case 0x04: return new int[] { 100, 0x03, 0xaa, 0x01, 0xf4 };        // RPM V1: idle 800, launch 4000, rev 7500
            case 0x05: return fill(2, 0);                                       // misc tools
            case 0x06: return fill(9, 128);                                     // MAF comp: 0 %
            case 0x07: return new int[] { 0, 175, 141, 128, 0, 0, 0 };          // antilag: 0 deg, 10 %, 4000 rpm
            case 0x08: return new int[] { 100, 0x03, 0xaa, 0x01, 0xf4, 0x02, 0xaa, 20, 4 }; // RPM V2, shift 5500
            case 0x09: return fill(20, 128, 17, 0, 18, 0, 19, 0x40);            // speed density: 100 %, clamp 1600
            case 0x0a: return new int[] { 0x22, 0x00, 0x00, 0x01, 0x00, 20, 145, 10 }; // dash: stock gauge
            case 0x0b: return new int[] { 0, 128, 0 };                          // TPS: offset 0, scale 100 %
            case 0x0d: return new int[] { 96, 143 };                            // knock: 3000 rpm, 50 %
            case 0x0e: return new int[] { 96, 200, 143, 20, 17, 0 };            // nitrous, off
            default:   return fill(1, 0);                                       // fan / misc bits
        }
    }

    /** n copies of value, then each (index, value) pair after it set. */
    static int[] fill(int n, int value, int... pairs) {
        int[] t = new int[n];
        Arrays.fill(t, value);
        for (int i = 0; i + 1 < pairs.length; i += 2)
            t[pairs[i]] = pairs[i + 1];
        return t;
    }

    /** The live value at an address: the made-up run for the base addresses, memory otherwise. */
    synchronized int value(int addr) {
        double t = (runMillis / 1000.0) % 14.0;
        double speed = t < 3 ? 0 : t < 9 ? (t - 3) * 8 : 48;      // raw speed, 1.24 mph a step
        double rpm = t < 3 ? 800 : t < 9 ? 1500 + (t - 3) * 800 : 3000;
        switch (addr) {
            case 0x98: return (int) (3750000 / rpm);
            case 0xb2: return t < 3 ? 60 : 110;
            case 0x92: return ((int) (t * 4) % 2 == 0) ? 40 : 180;
            case 0x63: return (int) speed;
            default:   return addr < memory.length ? memory[addr] : 0;
        }
    }

    public void serve() throws IOException {
        while (true) {
            final Socket s = server.accept();
            Thread t = new Thread(() -> {
                try (Socket c = s) {
                    new Connection(c.getInputStream(), c.getOutputStream()).run();
                } catch (IOException e) {
                    // the program went offline
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }

    /** One program connected: reads its requests, answers them and sends the stream. */
    class Connection {
        final InputStream in;
        final OutputStream out;
        volatile boolean streaming;

        Connection(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        void run() throws IOException {
            try {
                int[] frame;
                while ((frame = readFrame()) != null)
                    answer(frame[0], Arrays.copyOfRange(frame, 1, frame.length));
            } finally {
                streaming = false;
            }
        }

        /** The ID and data of the next frame with a good checksum, or null at the end. */
        int[] readFrame() throws IOException {
            while (true) {
                int b;
                while ((b = in.read()) != 0x5a)
                    if (b < 0)
                        return null;
                int len = in.read();
                if (len < 2)
                    continue;
                int[] frame = new int[len - 1];
                int sum = 0x5a + len;
                for (int i = 0; i < frame.length; i++) {
                    if ((frame[i] = in.read()) < 0)
                        return null;
                    sum += frame[i];
                }
                if (in.read() == (sum & 0xff))
                    return frame;
            }
        }

        void answer(int id, int[] data) throws IOException {
            List<Integer> reply = new ArrayList<Integer>();
            switch (id) {
                case 0x08:
                    reply.addAll(Arrays.asList(0x02, 0x01, 0x02));
                    for (int c : ids)
                        reply.add(c);
                    break;
                case 0x02: {
                    int addr = address(data, 0);
                    int count = data[addr < 240 ? 1 : 2];
                    synchronized (ECUStandIn.this) {
                        int[] table = tables.get(addr);
                        for (int i = 0; i < count; i++)
                            reply.add(table != null ? (i < table.length ? table[i] : 0) : value(addr + i) & 0xff);
                    }
                    break;
                }
                case 0x01: {
                    int addr = address(data, 0);
                    int[] bytes = Arrays.copyOfRange(data, addr < 240 ? 1 : 2, data.length);
                    synchronized (ECUStandIn.this) {
                        int[] table = tables.get(addr);
                        if (table != null && table.length < bytes.length)
                            tables.put(addr, table = Arrays.copyOf(table, bytes.length));
                        System.arraycopy(bytes, 0, table != null ? table : memory, table != null ? 0 : addr, bytes.length);
                    }
                    break;
                }
                case 0x03:
                    synchronized (ECUStandIn.this) {
                        extra.clear();
                        for (int i = 0; i < data.length && extra.size() < 16; i += data[i] < 240 ? 1 : 2)
                            extra.add(address(data, i));
                    }
                    break;
                case 0x04:
                    synchronized (ECUStandIn.this) {
                        for (int a : extra)
                            addAddress(reply, a);
                    }
                    break;
                case 0x05:
                    for (int a : BASE)
                        addAddress(reply, a);
                    break;
                case 0x06:
                    if (!streaming) {
                        streaming = true;
                        Thread t = new Thread(this::stream);
                        t.setDaemon(true);
                        t.start();
                    }
                    break;
                case 0x07:
                    streaming = false;
                    break;
                case 0x09:
                    synchronized (ECUStandIn.this) {
                        if (data.length > 0 && data[0] == 0xff)
                            dtcs.clear();
                        for (int code : dtcs) {
                            reply.add(code >> 8);
                            reply.add(code & 0xff);
                        }
                    }
                    break;
                default:
                    return;
            }
            send(id | 0x80, reply);
        }

        /** Stream frames at a steady rate: a clock in 4-microsecond ticks, then each value. */
        void stream() {
            try {
                while (streaming) {
                    List<Integer> frame = new ArrayList<Integer>();
                    List<Integer> addrs = new ArrayList<Integer>();
                    for (int a : BASE)
                        addrs.add(a);
                    synchronized (ECUStandIn.this) {
                        runMillis += FRAME_MILLIS;
                        int ticks = (int) ((runMillis * 250) & 0xffff);
                        frame.add(ticks >> 8);
                        frame.add(ticks & 0xff);
                        addrs.addAll(extra);
                    }
                    for (int a : addrs) {
                        int v = value(a);
                        if (WIDE.contains(a) || (a & 0xf800) == 0xf800)
                            frame.add((v >> 8) & 0xff);
                        frame.add(v & 0xff);
                    }
                    send(0x8f, frame);
                    Thread.sleep(framePeriodMillis);
                }
            } catch (Exception e) {
                streaming = false;
            }
        }

        synchronized void send(int id, List<Integer> data) throws IOException {
            byte[] frame = new byte[data.size() + 4];
            frame[0] = 0x5a;
            frame[1] = (byte) (data.size() + 2);
            frame[2] = (byte) id;
            for (int i = 0; i < data.size(); i++)
                frame[i + 3] = (byte) (int) data.get(i);
            int sum = 0;
            for (int i = 0; i < frame.length - 1; i++)
                sum += frame[i] & 0xff;
            frame[frame.length - 1] = (byte) sum;
            out.write(frame);
            out.flush();
        }
    }

    /** An address at data[i]: one byte below 240, else that byte and the next. */
    static int address(int[] data, int i) {
        return data[i] < 240 ? data[i] : data[i] * 256 + data[i + 1];
    }

    static void addAddress(List<Integer> reply, int addr) {
        if (addr >= 240)
            reply.add(addr >> 8);
        reply.add(addr & 0xff);
    }

    public static void main(String[] args) throws IOException {
        ECUStandIn ecu = new ECUStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_IDS);
        System.out.println("ECU stand-in on localhost:" + ecu.server.getLocalPort());
        ecu.serve();
    }
}

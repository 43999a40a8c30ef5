/*
 * Holds one message frame as ints: a 0x5a start byte, a length byte, a command ID, data bytes and
 * a checksum. Outgoing commands start from the ID constructor, gain data through the add methods
 * and are sealed by frame(). Incoming frames are loaded by copyData or the copy constructor and
 * read through the getters.
 */
package car;

import java.io.IOException;

public class ECUCmd {
    public static final int SETLOCID = 0x01;
    /**
     * A response ID is its request ID with the high bit set, so the GETLOCID reply is 0x82.
     */
    public static final int SETLOCRSPID = (SETLOCID|0x80);

    public static final int GETLOCID = 0x02;
    public static final int GETLOCRSPID = (GETLOCID|0x80);

    public static final int SETTABLEID = 0x03;
    public static final int SETTABLERSPID = (SETTABLEID|0x80);

    public static final int GETTABLEID = 0x04;
    public static final int GETTABLERSPID = (GETTABLEID|0x80);

    public static final int GETBASEID = 0x05;
    public static final int GETBASERSPID = (GETBASEID|0x80);

    public static final int STREAMONID = 0x06;
    public static final int STREAMONRSPID = (STREAMONID|0x80);

    public static final int STREAMOFFID = 0x07;
    public static final int STREAMOFFRSPID = (STREAMOFFID|0x80);

    public static final int SETUPID = 0x08;
    public static final int SETUPRSPID = (SETUPID|0x80);

    public static final int GETERRORSID = 0x09;
    public static final int GETERRORSRSPID = (GETERRORSID|0x80);

    public static final int DOSCANTOOLID = 0x0a;
    public static final int DOSCANTOOLRSPID = (DOSCANTOOLID|0x80);

    public static final int STREAMID = 0x8f;
    
    private boolean readOnly=false;
    boolean framed = false;

    protected int[] bytes = null;
    protected int bytesCnt = 0;

    public void reset() {
	bytesCnt = 0;
	framed = false;
    }
    
    void copyData(int[] b,int c,int l) {
	bytes = new int[l];
	System.arraycopy(b,c,bytes,0,l);
	bytesCnt = l;
	readOnly = true;
    }

    public boolean isStream() {
	return getCmdID() == STREAMID;
    }

    public int getCmdID() {
	if (bytesCnt < 4) return 0;
	return bytes[2];
    }

    /**
     * Data starts at index 3, after the start, length and ID bytes; -1 marks an offset past the
     * end.
     */
    public int getData(int ofs) {
	if (ofs+3 >= bytesCnt) return -1;
	return bytes[ofs+3];
    }

    /**
     * Addresses below 240 take one byte; otherwise they take two bytes, high byte first. So 0xF0
     * 0x12 reads as 240*256+18 = 61458, the value addAddrBits(0xF012) writes.
     */
    public int getAddrData(int ofs) {
	if (ofs+3 >= bytesCnt) return -1;
	int val = bytes[ofs+3];
	if (val < 240) return val;
	if (ofs+4 >= bytesCnt) return -1;
	return val*256+bytes[ofs+4];
    }
    
    public int getLength() {
	if (bytesCnt < 4) return -1;
	return bytesCnt-4;
    }
    
    protected void frame() throws IOException {
	// The length byte is the frame size minus two, and the checksum is the low eight bits of the
	// sum of all earlier bytes. A bare GETBASEID frame 5a ?? 05 gets length 2 and checksum
	// (0x5a+2+5)&0xff = 0x61.
	bytes[1] = bytesCnt-1;
	bytes[bytesCnt] = calcChecksum(bytesCnt);
	bytesCnt++;
	framed = true;
    }

    public int getChecksum() {
	if (bytesCnt > 3) return bytes[bytesCnt-1];
	return -1;
    }
    
    protected boolean isFramed() {
	return framed;
    }

    public void addAddrBits(int addr) {
	if (addr < 240) add8Bits(addr);
	else add16Bits(addr);
    }
    
    public void add8Bits(int bits) {
	// Values are clamped, not wrapped: 300 is stored as 255. Negatives stay negative until writers
	// mask them with 0xff.
	if (bits < -128) bits = -128;
	else if (bits > 255) bits = 255;
	bytes[bytesCnt++] = bits;
    }

    public void add16Bits(int bits) {
	if (bits < -32768) bits = -32768;
	else if (bits > 65535) bits = 65535;
	bytes[bytesCnt++] = (bits&0xff00)>>8;
	bytes[bytesCnt++] = (bits&0x00ff);
    }
    
    public boolean isDone() {
	if (bytesCnt == 0) return false;
	// A first byte other than 0x5a can never grow into a frame, so there is nothing more to wait
	// for.
	if (bytes[0] != 0x5a) return true;
	if (bytesCnt < 4) return false;
	return (bytesCnt == (bytes[1]+2));
    }
    
    public boolean isValid() {
	if (bytesCnt < 4) return false;
	if (bytes[0] != 0x5a) return false;
	if (bytes[bytesCnt-1] != calcChecksum(bytesCnt-1)) return false;
	return true;
    }
    
    protected int calcChecksum(int len) {
	int chk=0;
	for (int c=0;c<len;c++) chk = (chk + bytes[c])&0xff;
	return chk;
    }
    
    ECUCmd(int cmdId) {
	bytes = new int[256];
	bytes[0] = 0x5a;
	bytes[1] = 0;
	bytes[2] = cmdId;
	bytesCnt = 3;
    }

    ECUCmd() {
	reset();
    }

    ECUCmd(ECUCmd mirror) {
	bytesCnt = mirror.bytesCnt;
	bytes = new int[bytesCnt];
	System.arraycopy(mirror.bytes,0,bytes,0,bytesCnt);
	readOnly = true;
    }
}

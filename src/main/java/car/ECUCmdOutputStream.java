/*
 * Sends framed commands and, through writeCmd, waits for the matching reply from the reader
 * thread. Each send sleeps before every byte so bytes stay interByteDelayMillis apart and the
 * command start interCommandDelayMillis. It also drives the serial port's RTS line, then waits on
 * writeLock until writeListener stores a reply whose ID is the request ID with the high bit set.
 * Output listeners hear when sending starts, how many bytes went out and whether a reply came.
 */
package car;

import data.Environment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.comm.SerialPort;

public class ECUCmdOutputStream implements ECUCmdOutputStreamListener {
    static final int DEFAULT_interByteDelayMillis = 20;
    static final int DEFAULT_interCommandDelayMillis = 20;
    static final int DEFAULT_cmdReplyTimeoutMillis = 500;
    int interByteDelayMillis = DEFAULT_interByteDelayMillis;
    int interCommandDelayMillis = DEFAULT_interCommandDelayMillis;
    int cmdReplyTimeoutMillis = DEFAULT_cmdReplyTimeoutMillis;

    Object writeLock = new Object();
    int waitID;
    ECUCmd respCmd = null;
    ECUCmdInputStreamListener writeListener = new ECUCmdInputStreamListener() {

	public void gotECUCmd(ECUCmd cmd) {
	    if (cmd.getCmdID() != waitID) {
		System.out.println("Ignoring cmdid " + cmd.getCmdID() + " waiting for " + waitID);
		return;
	    }
	    synchronized (writeLock) {
		respCmd = new ECUCmd(cmd);
		writeLock.notify();
	    }
	    Thread.yield(); // give writeCmd a chance to pick up the response
	}

	public void gotStreamData(int[] b, int o, int c) {
	}
    };
    
    /**
     * Kept across commands, so time since the previous command counts toward the next delay.
     */
    long lastWriteTimeMillis = 0;
    ECUCmdInputStream eis = null;
    OutputStream os = null;
    SerialPort port = null;
    Vector listeners = new Vector();
    boolean haveListeners = false;
    
    public synchronized void addECUCmdOutputStreamListener(ECUCmdOutputStreamListener l) {
	listeners.addElement(l);
	haveListeners = true;
    }
    
    public synchronized void removeECUCmdOutputStreamListener(ECUCmdOutputStreamListener l) {
	listeners.removeElement(l);
	haveListeners = !listeners.isEmpty();
    }
    
    synchronized void close() throws IOException {
	os.close();
	os = null;
    }

    synchronized ECUCmd writeCmd(ECUCmd cmd) throws IOException {
        ECUCmd r = null;
	try {
	    sendingECUCmd();
	    r = _writeCmd(cmd);
	    if (r == null) throw new IOException("Command timed out");
	} finally {
	    // Each writeCmd call ends with one gotReply, false on timeout or error.
	    gotReply(r!=null);
	}
	return r;
    }

    private synchronized ECUCmd _writeCmd(ECUCmd cmd) throws IOException {
	try {
	    
	    if (!cmd.isFramed()) cmd.frame();

	    waitID = cmd.getCmdID()|0x80;
	    // RTS is raised when the checksum is odd or the command is SETUPID; a 0x61 checksum, for
	    // example, raises it.
	    boolean setrts = ((cmd.getChecksum()&0x1) == 1) || (cmd.getCmdID() == ECUCmd.SETUPID) ;

	    try {
		// writeLock is held from here until wait releases it. A reply that arrives while bytes are
		// still going out blocks in writeListener, so it is neither missed nor cleared by respCmd
		// = null.
		synchronized(writeLock) {
		    eis.addECUCmdInputStreamListener(writeListener);
		    // the first iterations only wait; the two before index 0 send zero bytes
		    for (int c = -7; c < cmd.bytesCnt; c++) {
			// Each pass sleeps out what remains of the delay since the last write: with 20 ms and
			// a write 5 ms ago, it sleeps 15 ms.
			long delta = System.currentTimeMillis() - lastWriteTimeMillis;
			if (c == 0) {
			    if (delta < interCommandDelayMillis) {
				try {Thread.sleep(interCommandDelayMillis-delta);}
				catch (InterruptedException x) {}
			    }
			} else {
			    if (delta < interByteDelayMillis) {
				try {Thread.sleep(interByteDelayMillis-delta);}
				catch (InterruptedException x) {}
			    }
			}
			
			if (port != null) port.setRTS(setrts);
			if (c >= -2) {
			    if (c < 0) os.write(0);
			    else os.write(cmd.bytes[c]&0xff);
			}
			os.flush();
			if (port != null) port.setRTS(setrts);
			lastWriteTimeMillis = System.currentTimeMillis();
		    }
		    wroteECUCmdOutputData(cmd.bytesCnt);
		    if (port != null) port.setRTS(setrts);
		    respCmd = null;
		    // Returns on notify or after cmdReplyTimeoutMillis; on timeout respCmd is still null,
		    // which writeCmd turns into an IOException.
		    writeLock.wait(cmdReplyTimeoutMillis);
		}
	    } finally {
		if (port != null) port.setRTS(false);
		eis.removeECUCmdInputStreamListener(writeListener);
	    }
	    
	} catch (IOException x) {
	    throw x;
	} catch (Throwable t) {
	    // Other failures, including an interrupted wait, are rethrown as IOException.
	    throw new IOException(t.getMessage());
	}
	return respCmd;
    }
    
    synchronized void writeCmdNoReply(ECUCmd cmd) throws IOException {
	if (!cmd.isFramed()) cmd.frame();
	// No delays, RTS handling, flush, reply wait or listener calls here.
	for (int c = 0; c < cmd.bytesCnt; c++) os.write(cmd.bytes[c]&0xff);
    }

    public void wroteECUCmdOutputData(int doSleepCount) {
	for (Enumeration e = listeners.elements() ; e.hasMoreElements() ;) {
	    ((ECUCmdOutputStreamListener)e.nextElement()).wroteECUCmdOutputData(doSleepCount);
	}
    }

    public void sendingECUCmd() {
	for (Enumeration e = listeners.elements() ; e.hasMoreElements() ;) {
	    ((ECUCmdOutputStreamListener)e.nextElement()).sendingECUCmd();
	}
    }

    public void gotReply(boolean isgood) {
	for (Enumeration e = listeners.elements() ; e.hasMoreElements() ;) {
	    ((ECUCmdOutputStreamListener)e.nextElement()).gotReply(isgood);
	}
    }

    ECUCmdOutputStream(ECUCmdInputStream eis,OutputStream os) {
	this(eis,os,null);
    }

    ECUCmdOutputStream(ECUCmdInputStream eis,OutputStream os,SerialPort port) {
	this.eis = eis;
	this.os = os;
	this.port = port;
	interByteDelayMillis = Environment.getIntProp("interByteDelayMillis",DEFAULT_interByteDelayMillis);
	interCommandDelayMillis = Environment.getIntProp("interCommandDelayMillis",DEFAULT_interCommandDelayMillis);
	cmdReplyTimeoutMillis = Environment.getIntProp("cmdReplyTimeoutMillis",DEFAULT_cmdReplyTimeoutMillis);
    }

}

/*
 * Runs as a daemon thread that reads raw bytes, finds frames in them and hands each one to the
 * registered listeners; it implements the listener interface itself to fan those calls out.
 * readNext fills cmdbuf, and doState walks it one byte at a time through sync, length, command-ID
 * and wait states, checking the length allowed for each ID and then the checksum. A checked reply
 * frame is copied into the caller's ECUCmd. Stream frames instead go to gotStreamData and stamp
 * lastStream. bufptr, buflen, cmdptr and bufptrexp are shared by readNext and doState and carry a
 * partial frame across reads.
 */
package car;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class ECUCmdInputStream extends Thread implements ECUCmdInputStreamListener {
    static final int GOTOSYNC = -1;
    static final int NEEDSYNC = 0;
    static final int NEEDLEN = 1;
    static final int NEEDCMD = 2;
    static final int WAITLEN = 3;
    static final int DONE = 4;
    
    boolean stopNow = false;
    InputStream is = null;
    byte[] bytebuf = new byte[1024];
    int bufptr = 0;
    int buflen = 0;
    /**
     * Index of the checksum byte of the frame being parsed, set from the length byte.
     */
    int bufptrexp = 0;
    int[] cmdbuf = new int[1024];
    int cmdptr = 0;
    private int state = NEEDSYNC;
    boolean insync = false;
    Vector listeners = new Vector();
    boolean haveListeners = false;
    protected long lastStream = 0;
    
    public synchronized void addECUCmdInputStreamListener(ECUCmdInputStreamListener l) {
	listeners.addElement(l);
	haveListeners = true;
    }
    
    public synchronized void removeECUCmdInputStreamListener(ECUCmdInputStreamListener l) {
	listeners.removeElement(l);
	haveListeners = !listeners.isEmpty();
    }

    /**
     * True when a stream frame arrived within the last second; setStreaming(false) zeroes
     * lastStream to make it false at once.
     */
    boolean isStreaming() {
	return (System.currentTimeMillis()-lastStream < 1000);
    }
    
    public void run() {
	ECUCmd cmd = new ECUCmd();
	int errCnt=0;
	while (true) {
	    if (stopNow) break;
	    try {
		// The same ECUCmd object is refilled for every frame, so a listener that keeps one must
		// copy it.
		if (!readNext(cmd)) break;
		if (haveListeners) gotECUCmd(cmd);
		errCnt=0;
	    } catch (ThreadDeath e) {
		throw e;
	    } catch (Throwable t) {
		// Ten failures in a row are tolerated and the eleventh ends the thread; any success resets
		// the count.
		if (++errCnt > 10) break;
	    }
	}
    }
    
    void setStreaming(boolean isstreaming) {
	if (isstreaming == false) lastStream = 0;
	else lastStream = System.currentTimeMillis();
    }
    
    synchronized void close() throws IOException {
	is.close();
	is = null;
    }

    void requestStop() {
	stopNow = true;
	interrupt(); // in case it's waiting on is
    }
    
    boolean readNext(ECUCmd cmd) throws IOException {
	return readNext(cmd,false);
    }
    
    boolean readNext(ECUCmd cmd,boolean ignoreAllCmdIDs) throws IOException {
	while (true) {

	    if (bufptr == buflen) {
		if (state == NEEDSYNC) {bufptr=0;buflen=0;}
		int len = is.read(bytebuf,0,bytebuf.length-buflen);
		if (len == -1 || stopNow) break;	
		// Signed bytes become 0..255 so they compare with 0x5a and sum into checksums.
		for (int l=0;l<len;l++) cmdbuf[buflen++] = bytebuf[l]&0xff;
	    } 
	    
	    doState(ignoreAllCmdIDs);
	    
	    if (state == DONE) {
		state = NEEDSYNC;
		if (cmdbuf[cmdptr+2] != ECUCmd.STREAMID) {
		    // bufptr is one past the checksum, so the copy is the whole frame. Bytes after it stay
		    // buffered and are scanned by the next call without a new read.
		    cmd.copyData(cmdbuf,cmdptr,bufptr-cmdptr);
		    return true;
		} else {
		    lastStream = System.currentTimeMillis();
		    // The offset skips the three header bytes and the length leaves out the checksum.
		    // The array is the shared buffer and is overwritten by later reads.
		    if (haveListeners) gotStreamData(cmdbuf,cmdptr+3,bufptr-cmdptr-4);
		}
	    }
	    
	    // buffer full in the middle of a command: move the partial command to the front
	    if (buflen == cmdbuf.length && state != NEEDSYNC) {
		// Only the bytes from cmdptr on are kept; shifting them down by cmdptr keeps bufptrexp on
		// the same checksum byte.
		bufptrexp -= cmdptr;
		bufptr = 0;
		for (;cmdptr<buflen;cmdptr++) cmdbuf[bufptr++] = cmdbuf[cmdptr];
		buflen = bufptr;
		cmdptr = 0;
	    } 
	    
	}
	return false;
    }
    
    private void doState(boolean ignoreAllCmdIDs) {
	for (;bufptr<buflen;bufptr++) {
	    switch (state) {
		case NEEDSYNC:
		    if (cmdbuf[bufptr] == 0x5a) {cmdptr = bufptr;state = NEEDLEN;}
		    break;
		    
		case NEEDLEN:
		    // With length byte L the checksum sits at cmdptr+L+1, and len in NEEDCMD is L+1, the
		    // frame size minus one, so a frame with no data has len 3.
		    if (bufptr == cmdptr+1) {bufptrexp = (cmdptr+cmdbuf[bufptr]+1);state = NEEDCMD;}
		    else state = GOTOSYNC;
		    break;
		    
		case NEEDCMD:
		    if (bufptr != cmdptr+2) {state = GOTOSYNC;break;}
		    int len = bufptrexp-cmdptr;
		    // For instance, GETLOCID accepts len 5 or 6 (two or three data bytes), and GETERRORSID
		    // accepts exactly one data byte.
		    switch (cmdbuf[bufptr]) {
			case ECUCmd.SETLOCID:
			    if (len >= 5) state = WAITLEN;
			    else state = GOTOSYNC;
			    break;
			case ECUCmd.GETLOCID:
			    if (len == 5 || len == 6) state = WAITLEN;
			    else state = GOTOSYNC;
			    break;
			case ECUCmd.SETTABLEID:
			case ECUCmd.GETTABLERSPID:
			case ECUCmd.GETBASERSPID:
			case ECUCmd.SETUPRSPID:
			case ECUCmd.GETERRORSRSPID:
			case ECUCmd.STREAMID:
			    if (len >= 3) state = WAITLEN;
			    else state = GOTOSYNC;
			    break;
			case ECUCmd.GETTABLEID:
			case ECUCmd.GETBASEID:
			case ECUCmd.STREAMONID:
			case ECUCmd.STREAMOFFID:
			case ECUCmd.SETUPID:
			case ECUCmd.SETLOCRSPID:
			case ECUCmd.SETTABLERSPID:
			case ECUCmd.STREAMONRSPID:
			case ECUCmd.STREAMOFFRSPID:
			    if (len == 3) state = WAITLEN;
			    else state = GOTOSYNC;
			    break;
			case ECUCmd.GETERRORSID:
			    if (len == 4) state = WAITLEN;
			    else state = GOTOSYNC;
			    break;
			case ECUCmd.GETLOCRSPID:
			    if (len >= 4) state = WAITLEN;
			    else state = GOTOSYNC;
			    break;
			default:
			    state = GOTOSYNC;
		    }
		    break;
		    
		case WAITLEN:
		    if (bufptr == bufptrexp) state = DONE;
		    break;

		default:
		    state = GOTOSYNC;
		    break;
	    }
	    
	    if (state == DONE) {
		int chk=0;
		for (int c=cmdptr;c<bufptr;c++) chk = (chk + cmdbuf[c])&0xff;
		// A good checksum on a reply, or on any frame when ignoreAllCmdIDs is set, stops the scan
		// just past the checksum. A good request frame is skipped.
		if (chk == cmdbuf[bufptr]) {
		    if ((cmdbuf[cmdptr+2]&0x80) == 0x80 || ignoreAllCmdIDs) {bufptr++;break;}
		    else state = NEEDSYNC;
		} else state = GOTOSYNC;
	    }
	    
	    // On a bad length, ID or checksum, the scan goes back to cmdptr, and the loop increment
	    // moves it one byte past the false start byte.
	    if (state == GOTOSYNC) {state = NEEDSYNC;bufptr = cmdptr;}
	}
    }
    
    public void gotECUCmd(ECUCmd cmd) {
	for (Enumeration e = listeners.elements() ; e.hasMoreElements() ;) {
	    ((ECUCmdInputStreamListener)e.nextElement()).gotECUCmd(cmd);
	}
    }

    public void gotStreamData(int[] b,int o,int l) {
	for (Enumeration e = listeners.elements() ; e.hasMoreElements() ;) {
	    ((ECUCmdInputStreamListener)e.nextElement()).gotStreamData(b,o,l);
	}
    }

    ECUCmdInputStream(InputStream is) {
	this.is = is;
	setDaemon(true);
    }

}

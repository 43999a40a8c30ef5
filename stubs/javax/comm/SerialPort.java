/*
 * Replacement for the javax.comm SerialPort, which no registry serves. It holds only the members
 * this program calls and hands the work on to an open jSerialComm port.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    // the same numbers as jSerialComm's, so they are handed on as they are
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
    public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;

    private final com.fazecast.jSerialComm.SerialPort port;

    SerialPort(com.fazecast.jSerialComm.SerialPort port) {
        this.port = port;
    }

    public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) throws IOException {
        if (!port.setComPortParameters(baud, dataBits, stopBits, parity))
            throw new IOException("Port " + port.getSystemPortName() + " rejected its settings");
    }

    public void setFlowControlMode(int mode) {
        port.setFlowControl(mode);
    }

    public void setRTS(boolean on) {
        if (on)
            port.setRTS();
        else
            port.clearRTS();
    }

    public InputStream getInputStream() {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() {
        return port.getOutputStream();
    }

    public void close() {
        port.closePort();
    }
}

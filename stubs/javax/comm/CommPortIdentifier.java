/*
 * Replacement for the javax.comm CommPortIdentifier, which no registry serves. It holds only the
 * members this program calls and hands the work on to jSerialComm.
 */
package javax.comm;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
    private final com.fazecast.jSerialComm.SerialPort port;

    private CommPortIdentifier(com.fazecast.jSerialComm.SerialPort port) {
        this.port = port;
    }

    /** This machine's serial ports. */
    public static Enumeration getPortIdentifiers() {
        Vector ids = new Vector();
        com.fazecast.jSerialComm.SerialPort[] ports = com.fazecast.jSerialComm.SerialPort.getCommPorts();
        for (int i = 0; i < ports.length; i++)
            ids.addElement(new CommPortIdentifier(ports[i]));
        return ids.elements();
    }

    /** A port by its listed name or by its device path; throws for one that isn't there. */
    public static CommPortIdentifier getPortIdentifier(String name) throws IOException {
        for (Enumeration e = getPortIdentifiers(); e.hasMoreElements(); ) {
            CommPortIdentifier id = (CommPortIdentifier) e.nextElement();
            if (id.getName().equals(name))
                return id;
        }
        if (!new File(name).exists())
            throw new IOException("No such port: " + name);
        return new CommPortIdentifier(com.fazecast.jSerialComm.SerialPort.getCommPort(name));
    }

    /** The device path, which getPortIdentifier opens again. */
    public String getName() {
        return port.getSystemPortPath();
    }

    /** Opens the port; the owner name is not kept. */
    public SerialPort open(String owner, int millis) throws IOException {
        if (!port.openPort(millis))
            throw new IOException("Port " + getName() + " could not be opened");
        // a read blocks until at least one byte arrives
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        return new SerialPort(port);
    }
}

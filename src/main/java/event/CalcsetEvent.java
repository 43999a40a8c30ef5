/*
 * Carries a change notice from a Calcset as an integer kind, one of the constants below, plus an
 * optional Datablock payload that listeners read with getDatablock.
 */
package event;

import data.Calcset;
import data.Datablock;

import java.util.EventObject;

public class CalcsetEvent extends EventObject {
    public static final int CAPTURE_START = 1;
    public static final int CAPTURE_STOP = 2;

    public static final int STREAM_ON = 3;
    public static final int STREAM_OFF = 4;

    public static final int DESCS_RESET = 5;
    public static final int DATA_RESET = 6;
    public static final int DATA_UPDATE = 7;
    public static final int DATA_RECEIVED = 8;

    
    public int getID() {
        return eventID;
    }

    public Datablock getDatablock() {
        return data;
    }

    public void setDatablock(Datablock d) {
        data = d;
    }

    int eventID;
    Datablock data;

    /**
     * Kind-only constructor; the Datablock stays null until setDatablock is called.
     */
    public CalcsetEvent(Calcset source, int id) {
        super(source);
        eventID = id;
    }

    /**
     * Payload constructor; the kind is always DATA_RECEIVED, so callers pass only the new block.
     */
    public CalcsetEvent(Calcset source, Datablock newData) {
        super(source);
        eventID = DATA_RECEIVED;
        data = newData;
    }
}

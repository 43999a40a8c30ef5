/*
 * Carries a change notice from a Dataset as an integer kind plus an optional Datablock payload.
 * Its numbering differs from CalcsetEvent's: here DATA_RECEIVED is 7, while 8 means
 * FILENAME_UPDATE.
 */
package event;

import data.Datablock;
import data.Dataset;

import java.util.EventObject;

public class DatasetEvent extends EventObject {
    public static final int CAPTURE_START = 1;
    public static final int CAPTURE_STOP = 2;

    public static final int STREAM_ON = 3;
    public static final int STREAM_OFF = 4;

    public static final int TOC_RESET = 5;
    public static final int DATA_RESET = 6;

    public static final int DATA_RECEIVED = 7;

    public static final int FILENAME_UPDATE = 8; 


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
     * Kind-only constructor; the Datablock stays null unless setDatablock is called.
     */
    public DatasetEvent(Dataset source, int id) {
        super(source);
        eventID = id;
    }

    /**
     * Payload constructor; the kind is always DATA_RECEIVED.
     */
    public DatasetEvent(Dataset source, Datablock newData) {
        super(source);
        eventID = DATA_RECEIVED;
        data = newData;
    }
}

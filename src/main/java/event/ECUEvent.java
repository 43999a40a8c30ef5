package event;

import car.ECU;

import java.util.EventObject;

/**
 * Change notice from an ECU. Its ids 1 to 6 are numbered apart from the dataset and calcset
 * events.
 */
public class ECUEvent extends EventObject {
    public static final int STREAM_ON = 1;
    public static final int STREAM_OFF = 2;
    public static final int ONLINE = 3;
    public static final int OFFLINE = 4;
    public static final int NEWSTREAMS = 5;
    public static final int RESETDATA = 6;

    public int getID() {
        return eventID;
    }

    int eventID;

    /**
     * Constructs a ECUEvent object.
     *
     * @param source  the Object on which the Event initially occurred.
     */
    public ECUEvent(ECU source, int id) {
        super(source);
        eventID = id;
    }
}

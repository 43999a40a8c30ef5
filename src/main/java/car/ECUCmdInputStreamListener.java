package car;

/**
 * Called on the reader thread; the command object and the data array are both reused afterwards.
 */
public interface ECUCmdInputStreamListener {
    void gotECUCmd(ECUCmd cmd);

    void gotStreamData(int[] data,int offset,int length);
}

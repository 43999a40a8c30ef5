package car;

/**
 * Called from writeCmd before sending, after the frame bytes are written, and with the reply
 * outcome.
 */
public interface ECUCmdOutputStreamListener {
    void wroteECUCmdOutputData(int doSleepCount);

    void sendingECUCmd();
    
    void gotReply(boolean isgood);
    
}

/*
 * Listener with a single callback for ECUEvent notices sent from an ECU.
 */
package event;

import java.util.EventListener;

public interface ECUListener extends EventListener {

    void ecuChanged(ECUEvent evt);
}

/*
 * Receives Calcset change notices as CalcsetEvent objects through one callback.
 */
package event;

import java.util.EventListener;

public interface CalcsetListener extends EventListener {
    void calcsetChanged(CalcsetEvent event);
}

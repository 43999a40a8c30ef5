/*
 * Receives Dataset change notices as DatasetEvent objects through one callback.
 */
package event;

import java.util.EventListener;

public interface DatasetListener extends EventListener {
    void datasetChanged(DatasetEvent event);
}

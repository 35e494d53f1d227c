package monitoring;

import app.resources.ResourceIds2;
import app.ui.AppContext;

/**
 * Holder of string resources used in monitoring type definitions.
 */
class Labels {

    /**
     * Label text for the item change operation.
     */
    final String label;

    /**
     * Default constructor.
     */
    Labels() {

        // read label from string resources
        this.label = AppContext.getContext().getString(ResourceIds2.itemChangeLabel);
    }
}
// EOF

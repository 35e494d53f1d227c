/*
 * Declares hooks that dispatch an event, build an event from a payload, and accept an event.
 */
package events.api;

import core.Event;

public interface Callback {

    void dispatch(Event event);
    Event transform(Event.Payload result);

    void accept(Event event);
}

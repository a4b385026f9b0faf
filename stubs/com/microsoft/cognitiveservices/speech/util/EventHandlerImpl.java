// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): one SDK event and its listeners.
package com.microsoft.cognitiveservices.speech.util;

import java.util.concurrent.CopyOnWriteArrayList;

public final class EventHandlerImpl<T> {
    private final CopyOnWriteArrayList<EventHandler<T>> listeners = new CopyOnWriteArrayList<>();

    public void addEventListener(EventHandler<T> listener) {
        listeners.add(listener);
    }

    /** Stand-in plumbing: tells every listener of the event. */
    public void fire(Object sender, T e) {
        for (EventHandler<T> listener : listeners) listener.onEvent(sender, e);
    }
}

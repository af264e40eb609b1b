/*
 * An immutable pair of an action code and a payload of type T, both fixed in the constructor; the
 * payload may be null.
 */
package com.brirolor.global.eventbus;

/**
 * An EventBus message: an EventAction code and an optional payload.
 */
public class EventData<T> {

    private final int eventAction;
    private final T data;

    public EventData(int eventAction, T data) {
        this.eventAction = eventAction;
        this.data = data;
    }

    public int getEventAction() {
        return eventAction;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "EventData{eventAction=" + eventAction + ", data=" + data + '}';
    }
}

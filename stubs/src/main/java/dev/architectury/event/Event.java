// Stand-in for Architectury's dev.architectury.event.Event: a listener registry whose invoker
// calls the registered listeners.
package dev.architectury.event;

public interface Event<T> {
    T invoker();

    void register(T listener);
}

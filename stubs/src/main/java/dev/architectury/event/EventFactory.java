// Stand-in for Architectury's dev.architectury.event.EventFactory: builds event registries. The
// invoker is a proxy of the listener interface: a loop event calls every listener in order of
// registration; a result event stops at the first listener whose result interrupts and returns it.
package dev.architectury.event;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventFactory {
    private EventFactory() {}

    /** Every listener is called; the invoker returns nothing. */
    @SafeVarargs
    public static <T> Event<T> createLoop(T... typeGetter) {
        return create(typeGetter.getClass().getComponentType(), false);
    }

    /** Listeners return EventResult; the first interrupting one ends the call. */
    @SafeVarargs
    public static <T> Event<T> createEventResult(T... typeGetter) {
        return create(typeGetter.getClass().getComponentType(), true);
    }

    /** Listeners return CompoundEventResult; the first interrupting one ends the call. */
    @SafeVarargs
    public static <T> Event<T> createCompoundEventResult(T... typeGetter) {
        return create(typeGetter.getClass().getComponentType(), true);
    }

    @SuppressWarnings("unchecked")
    private static <T> Event<T> create(Class<?> type, boolean stopsOnInterrupt) {
        List<T> listeners = new CopyOnWriteArrayList<>();
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "invoker of " + type.getName();
                };
            }
            for (T listener : listeners) {
                Object result = call(method, listener, args);
                if (stopsOnInterrupt && interrupts(result)) {
                    return result;
                }
            }
            if (method.getReturnType() == EventResult.class) {
                return EventResult.pass();
            }
            return method.getReturnType() == CompoundEventResult.class ? CompoundEventResult.pass() : null;
        };
        T invoker = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
        return new Event<>() {
            @Override
            public T invoker() {
                return invoker;
            }

            @Override
            public void register(T listener) {
                listeners.add(listener);
            }
        };
    }

    private static boolean interrupts(Object result) {
        return result instanceof EventResult r && r.interruptsFurtherEvaluation()
                || result instanceof CompoundEventResult<?> c && c.interruptsFurtherEvaluation();
    }

    private static Object call(Method method, Object listener, Object[] args) throws Throwable {
        try {
            return method.invoke(listener, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}

// Stand-in for Forge 47 (net.minecraftforge.eventbus.EventBus): Forge is not served here; written from the mod's calls.
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.IGenericEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A plain synchronous event bus: listeners sorted by priority, then by registration order. */
public class EventBus implements IEventBus {

    private static final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final Class<?> eventType;     // null: not known yet (a lambda), found by trying
        final Type genericFilter;     // for GenericEvent listeners: the type argument, else null
        final Consumer<Event> call;
        final long order;
        final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> eventType, Type genericFilter,
                 Consumer<Event> call, long order) {
            this.priority = priority; this.receiveCanceled = receiveCanceled; this.eventType = eventType;
            this.genericFilter = genericFilter; this.call = call; this.order = order;
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private long counter;

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            // Unlike Forge, which registers only public @SubscribeEvent methods, this stub also
            // registers non-public ones.
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != isClass) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                    throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event");
                m.setAccessible(true);
                Type generic = null;
                Type p = m.getGenericParameterTypes()[0];
                if (p instanceof ParameterizedType pt && IGenericEvent.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    Type arg = pt.getActualTypeArguments()[0];
                    if (!(arg instanceof java.lang.reflect.WildcardType)) generic = arg;
                }
                final Object receiver = isClass ? null : target;
                add(new Listener(sub.priority(), sub.receiveCanceled(), m.getParameterTypes()[0], generic,
                        e -> invoke(m, receiver, e), 0));
            }
            if (isClass) break;
        }
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** A lambda or method reference: its event type is found on first delivery (see tryUntyped). */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // Forge resolves such a listener's event type when it is added; this stub learns it per
        // event class on first delivery.
        add(new Listener(EventPriority.NORMAL, false, null, null, e -> ((Consumer<Event>) consumer).accept(e), 0));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(priority, receiveCancelled, eventType, null, e -> ((Consumer<Event>) consumer).accept(e), 0));
    }

    private synchronized void add(Listener l) {
        Listener numbered = new Listener(l.priority, l.receiveCanceled, l.eventType, l.genericFilter, l.call, counter++);
        List<Listener> copy = new ArrayList<>(listeners);
        copy.add(numbered);
        copy.sort(Comparator.<Listener>comparingInt(x -> x.priority.ordinal()).thenComparingLong(x -> x.order));
        listeners.clear();
        listeners.addAll(copy);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.eventType != null) {
                if (!l.eventType.isInstance(event)) continue;
                if (l.genericFilter != null && !(event instanceof IGenericEvent<?> g && l.genericFilter.equals(g.getGenericType())))
                    continue;
                l.call.accept(event);
            } else {
                Boolean known = l.accepts.get(event.getClass());
                if (known == Boolean.FALSE) continue;
                if (known == Boolean.TRUE) { l.call.accept(event); continue; }
                tryUntyped(l, event);
            }
        }
        return event.isCanceled();
    }

    /**
     * A listener added as a bare lambda or method reference does not reveal its event type at run time: its
     * generated accept(Object) casts the argument first. So the first event of each class is handed to it, and a
     * ClassCastException raised by that very cast (before the listener's own code runs) marks the class as not taken.
     */
    private void tryUntyped(Listener l, Event event) {
        try {
            l.call.accept(event);
            l.accepts.put(event.getClass(), Boolean.TRUE);
        } catch (ClassCastException ex) {
            if (!isEntryCast(ex, event)) throw ex;
            l.accepts.put(event.getClass(), Boolean.FALSE);
        }
    }

    private static boolean isEntryCast(ClassCastException ex, Event event) {
        String msg = ex.getMessage();
        if (msg == null || !msg.contains(event.getClass().getName())) return false;
        StackTraceElement[] st = ex.getStackTrace();
        for (StackTraceElement el : st) {
            String cn = el.getClassName();
            if (cn.contains("$$Lambda")) continue;             // the hidden lambda class, when frames are shown
            // the first visible frame must be our own dispatch lambda: nothing of the listener ran yet
            return cn.startsWith(EventBus.class.getName());
        }
        return false;
    }
}

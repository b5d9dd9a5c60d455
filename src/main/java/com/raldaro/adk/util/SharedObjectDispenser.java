package com.raldaro.adk.util;

import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An instance of this class provides a limited number of copies of objects
 * being dispensed.
 * 
 * 
 * @param <Type> the type of object being dispensed
 */
public class SharedObjectDispenser<Type> {
    /**
     * A special object that is dispensed by get() as null.
     */
    public static Object NULL_PLACEHOLDER = new Object();

    /**
     * the objects
     */
    private final BlockingQueue<Type> queue;
    
    private Class<?> classOfObject;

    /**
     * the initial size (and maximum size) of the objects
     */
    private final int queueSize;

    /**
     * Capacity is fixed to the argument count; zero arguments makes ArrayBlockingQueue throw. The
     * queue rejects nulls even without -ea. classOfObject ends up as the last object's class and
     * is used only in the timeout message.
     */
    @SafeVarargs
    public SharedObjectDispenser(Type... pObjects) {
        queue = new ArrayBlockingQueue<Type>(pObjects.length);
        queueSize = pObjects.length;
        for (Type object : pObjects) {
            assert object != null : "cannot dispense a null object";
            queue.add(object);
            classOfObject = object.getClass();
        }
    }

    /**
     * Get the next available object.
     * 
     * @throws ADKRuntimeException if an object is not dispensed
     *         within a timeout period of 10 minutes
     */
    public Type get() {
        Type object = null;
        while (object == null) {
            try {
                // Objects are shared, not leased. Each one is put straight back at the tail, so
                // callers receive them in rotation. Because every add follows a poll, the queue
                // never exceeds capacity.
                object = queue.poll(10, TimeUnit.MINUTES); 
                if (object == null) {
                    throw new ADKRuntimeException("Unable to dispense object of type " + classOfObject);
                }
                queue.add(object);
            } catch (InterruptedException ignore) {
                // An interrupt is swallowed. The loop pauses and then polls again.
                TimeUtils.deepSleep(5);
            }
        }
        // The placeholder lets a slot hand out null, which the queue itself cannot hold.
        if (object == NULL_PLACEHOLDER) return null;
        return object;
    }

    /**
     * get the size of this dispenser
     */
    public int size() {
        return queueSize;
    }

    /**
     * replace all of the objects in this dispenser with the specified objects.
     */
    public void replaceAll(Type... pObjects) {
        // Each pass takes one object off the queue. Unless it equals (by equals()) a replacement
        // still waiting, the next replacement goes in its place. get() callers may wait while the
        // queue is short. Both asserts only run with -ea.
        assert pObjects.length == queueSize : "Must replace all " + queueSize + "objects";
        List<Type> replacements = CollectionUtils.createList(pObjects);
        long startTime = System.currentTimeMillis();
        while (replacements.size() > 0) {
            Type replacement = replacements.get(0);
            Type object = null;
            while (object == null) {
                try {
                    object = queue.poll(10, TimeUnit.MINUTES);
                } catch (InterruptedException ignore) {
                    TimeUtils.deepSleep(5);
                }
            }
            if (!replacements.contains(object)) {
                queue.add(replacement);
                replacements.remove(0);
            } else {
                queue.add(object);
                replacements.remove(object);
            }
            assert System.currentTimeMillis() - startTime < 5 * 60 * 1000 : "replaceAll failed to finish in 5 minutes";
        }
    } 

}

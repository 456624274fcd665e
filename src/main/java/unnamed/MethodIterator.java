package unnamed;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a method array in order.
 */
public final class MethodIterator implements Iterator<Method> {
    private final Method[] methods;
    private int index;

    public MethodIterator(Method[] methods) {
        this.methods = methods;
    }

    @Override
    public boolean hasNext() {
        return index < methods.length;
    }

    @Override
    public Method next() {
        if (index >= methods.length) {
            throw new NoSuchElementException();
        }
        return methods[index++];
    }
}

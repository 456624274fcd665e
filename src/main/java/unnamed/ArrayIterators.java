package unnamed;

import java.lang.reflect.Method;

public final class ArrayIterators {
    private ArrayIterators() {}

    public static MethodIterator methodIterator(Method[] methods) {
        return new MethodIterator(methods);
    }
}

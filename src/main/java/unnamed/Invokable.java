package unnamed;

/**
 * A function of one argument.
 */
public interface Invokable {
    Object invoke(Object argument);
}

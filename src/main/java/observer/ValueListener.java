/*
 * A one-method callback, so a lambda can serve as the listener for any value type T.
 */
package observer;

/** Hears each new value of an observed preference. */
public interface ValueListener<T> {
    void onValueChanged(T value);
}

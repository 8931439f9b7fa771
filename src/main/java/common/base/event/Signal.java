/*
 * Adds nothing, so it behaves exactly as rs.lib.mp.event.Signal.
 */
package common.base.event;

public class Signal<T> extends rs.lib.mp.event.Signal<T> {
}

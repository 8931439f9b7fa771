/*
 * Holds a listener signal and a timer with a one-second period.
 */
package yo.widget.clock;

import common.base.event.Signal;

import rs.lib.mp.time.Timer;

public class ClockWidgetState {
	public Signal listeners = new Signal();
	private long periodMs = 1000;
	private Timer timer = new Timer(periodMs);
}

// Stand-in for the outside class common.util.concurrent.sync.state.flags.Flag (not served by any registry), written from its callers.
package common.util.concurrent.sync.state.flags;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A thread-safe boolean state flag. Callers (FileLayerCache) create it with an
 * initial state, test it with {@link #isSet()} and change it with {@link #set(boolean)}.
 */
public class Flag {

	private final AtomicBoolean state;

	/** Creates a flag that is initially cleared. */
	public Flag() {
		this(false);
	}

	/** Creates a flag with the given initial state. */
	public Flag(boolean initialState) {
		this.state = new AtomicBoolean(initialState);
	}

	/** @return true if the flag is currently set */
	public boolean isSet() {
		return state.get();
	}

	/**
	 * Sets the flag to the given state.
	 *
	 * @return the previous state
	 */
	public boolean set(boolean newState) {
		return state.getAndSet(newState);
	}

	@Override
	public String toString() {
		return String.valueOf(state.get());
	}
}

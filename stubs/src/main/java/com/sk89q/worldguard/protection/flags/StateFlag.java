// Stand-in for WorldGuard's com.sk89q.worldguard.protection.flags.StateFlag (WorldGuard cannot be had): a flag that is
// ALLOW or DENY per region, with a default for places no region sets it.
package com.sk89q.worldguard.protection.flags;

public class StateFlag extends Flag<StateFlag.State> {
	public enum State { ALLOW, DENY }

	private final boolean def;

	public StateFlag(String name, boolean def) {
		super(name);
		this.def = def;
	}

	public State getDefault() { return def ? State.ALLOW : null; }

	/** DENY wins over ALLOW, ALLOW over unset, as when several regions or flags apply. */
	public static State combine(State... states) {
		State out = null;
		for (State s : states) {
			if (s == State.DENY) return State.DENY;
			if (s == State.ALLOW) out = State.ALLOW;
		}
		return out;
	}
}

// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.RegionQuery (WorldGuard cannot be had): the state of
// flags for a player at a location, from the regions containing it. DENY wins over ALLOW. A flag a region sets has that
// value there; unset, BUILD is ALLOW for the region's members and DENY for others, any other flag takes its default,
// as it does outside every region.
package com.sk89q.worldguard.protection.regions;

import java.util.List;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;

public class RegionQuery {
	private final RegionContainer container;

	RegionQuery(RegionContainer container) { this.container = container; }

	private StateFlag.State queryState(Location loc, RegionAssociable who, StateFlag... flags) {
		if (RegionContainer.failing) throw new IllegalStateException("WorldGuard stand-in: region query failed (wgfail on)");
		List<RegionContainer.Region> regions = container.at(loc);
		StateFlag.State[] states = new StateFlag.State[flags.length];
		for (int i = 0; i < flags.length; i++) states[i] = stateOf(regions, who, flags[i]);
		return StateFlag.combine(states);
	}

	/** Building, or with flags: a flag's DENY refuses, its ALLOW permits even non-members, unset: membership decides. */
	public boolean testBuild(Location loc, RegionAssociable who, StateFlag... flags) {
		if (flags.length == 0) return queryState(loc, who, Flags.BUILD) == StateFlag.State.ALLOW;
		StateFlag.State build = queryState(loc, who, Flags.BUILD);
		return StateFlag.combine(build == StateFlag.State.DENY ? null : build, queryState(loc, who, flags)) == StateFlag.State.ALLOW;
	}

	private static StateFlag.State stateOf(List<RegionContainer.Region> regions, RegionAssociable who, StateFlag flag) {
		if (regions.isEmpty()) return flag.getDefault();
		StateFlag.State[] states = new StateFlag.State[regions.size()];
		for (int i = 0; i < states.length; i++) {
			RegionContainer.Region r = regions.get(i);
			StateFlag.State set = r.flags.get(flag.getName());
			if (set != null) states[i] = set;
			else if (flag != Flags.BUILD) states[i] = flag.getDefault();
			else states[i] = who instanceof LocalPlayer p && r.members.contains(p.getName().toLowerCase())
					? StateFlag.State.ALLOW : StateFlag.State.DENY;
		}
		return StateFlag.combine(states);
	}
}

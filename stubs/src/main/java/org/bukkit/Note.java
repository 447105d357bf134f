// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit;

/**
 * Unlike Bukkit's Note, this stub has no octave or tone accessors.
 */
public class Note {
	private final byte note;

	public Note(int note) {
		if (note < 0 || note > 24) throw new IllegalArgumentException("The note value has to be between 0 and 24.");
		this.note = (byte) note;
	}

	public byte getId() { return note; }

	@Override public boolean equals(Object o) { return o instanceof Note n && n.note == note; }
	@Override public int hashCode() { return note; }
	@Override public String toString() { return "Note{" + note + "}"; }
}

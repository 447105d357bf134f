// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.block.data.type;

import org.bukkit.*;
import org.bukkit.block.data.BlockData;

public class NoteBlock extends BlockData {
	private Instrument instrument = Instrument.PIANO;
	private Note note = new Note(0);
	/**
	 * No setter exists, so this always reads false; Bukkit's NoteBlock has setPowered.
	 */
	private boolean powered;

	public NoteBlock() { super(Material.NOTE_BLOCK); }

	public Instrument getInstrument() { return instrument; }
	public void setInstrument(Instrument instrument) { this.instrument = instrument; }
	public Note getNote() { return note; }
	public void setNote(Note note) { this.note = note; }

	@Override
	public String getAsString() {
		return super.getAsString() + "[instrument=" + instrument.name().toLowerCase() + ",note=" + note.getId() + ",powered=" + powered + "]";
	}
}

/*
 * Holds one song note, whose time, channel and MIDI number are fixed at construction, plus a
 * pressed flag that starts false and is changed through setPressed.
 */
package it.b77.pianomaster2;

public class SongNote
{
	private long time;
	private int channel;
	private int midiNumber;
	private boolean pressed;
	
	public SongNote(long time, int channel, int midiNumber)
	{
		this.time = time;
		this.channel = channel;
		this.midiNumber = midiNumber;
		this.pressed = false;
	}
	
	public boolean isPressed()
	{
		return pressed;
	}

	public void setPressed(boolean pressed)
	{
		this.pressed = pressed;
	}

	public long getTime()
	{
		return time;
	}

	public int getChannel()
	{
		return channel;
	}

	public int getMidiNumber()
	{
		return midiNumber;
	}
}

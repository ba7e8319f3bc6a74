/*
 * Holds one key's fixed layout data (colour, MIDI number, label and horizontal offset) together
 * with its pressed state and the id of the touch pointer that pressed it.
 */
package it.b77.pianomaster2;

/**
 * Object used to store information about the piano keys.
 */
public class PianoKey{
	
	/**
	 * Values for color.
	 */
	public static final int KEY_WHITE = 0;
	public static final int KEY_BLACK = 1;
	
	private int color;
	private int midiNumber;
	private String name;
	private float xOffset;
	private boolean pressed;
	/**
	 * Stays 0 until setPointerId is called.
	 */
	private int pointerId;
	
	public PianoKey(int color, int midiNumber, String name, float xOffset){
		this.color = color;
		this.midiNumber = midiNumber;
		this.name = name;
		this.xOffset = xOffset;
		this.pressed = false;
	}

	public int getColor() {
		return color;
	}

	public int getMidiNumber() {
		return midiNumber;
	}

	public String getName() {
		return name;
	}

	public float getxOffset() {
		return xOffset;
	}

	public boolean isPressed() {
		return pressed;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	public void setPointerId(int pointerID) {
		this.pointerId = pointerID;
	}

	public int getPointerId() {
		return pointerId;
	}

};

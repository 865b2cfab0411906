package com.nokia.mid.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the Nokia UI API, which no registry serves: a tone, handed on to the emulator's
 * MIDP 2 tone player.
 */
public class Sound {

    private int note;
    private int duration;
    /**
     * Full volume until setGain is called.
     */
    private int volume = 100;

    /**
     * The frequency becomes the nearest note: note 69 is 440 Hz, twelve notes to an octave.
     */
    public Sound(int freq, long duration) {
        note = (int) Math.round(69 + 12 * Math.log(freq / 440.0) / Math.log(2));
        this.duration = (int) duration;
    }

    /**
     * Gain 0 to 255 becomes volume 0 to 100.
     */
    public void setGain(int gain) {
        volume = gain * 100 / 255;
    }

    /**
     * Plays the tone once; GameScreen asks for no more.
     */
    public void play(int loop) {
        try {
            Manager.playTone(note, duration, volume);
        } catch (MediaException e) {
        }
    }
}

/*
 * Stand-in for the Nokia UI API's buzzer, which only the phone provides. These machines have no
 * speaker, so play writes the tone asked for to standard output.
 */
package com.nokia.mid.sound;

public class Sound {

    private final int frequency;
    private final long duration;

    public Sound(int frequency, long duration) {
        this.frequency = frequency;
        this.duration = duration;
    }

    /**
     * Ignores loop and only prints; the Nokia class plays the tone loop times.
     */
    public void play(int loop) {
        System.out.println("Sound: " + frequency + " Hz, " + duration + " ms");
    }
}

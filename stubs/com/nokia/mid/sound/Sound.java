/*
 * Stand-in for the phone's Nokia UI API. It keeps the tune, the gain and whether it is playing;
 * no audio is made.
 */
package com.nokia.mid.sound;

public class Sound {

    private byte[] tune;
    private int gain;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        tune = data;
    }

    public void setGain(int g) {
        gain = g;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}

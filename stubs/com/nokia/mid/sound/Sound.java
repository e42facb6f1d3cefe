// Stand-in for the Nokia sound API's Sound, which no registry serves:
// it keeps the tune and its gain but plays nothing, so it is always stopped.
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private int gain = 255;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public int getState() {
        return SOUND_STOPPED;
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public int getGain() {
        return gain;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}

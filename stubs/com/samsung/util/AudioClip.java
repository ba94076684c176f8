// Stand-in for the Samsung phone API (com.samsung.util), which no registry serves: a clip
// that holds its sound and plays nothing.
package com.samsung.util;

public class AudioClip {
    public AudioClip(int type, byte[] data, int offset, int length) {
    }

    public void play(int loops, int volume) {
    }

    public void stop() {
    }
}

package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. It
 * stands for the phone's speaker: this emulated phone has none, so the tunes
 * the game hands it play nothing.
 */
public class Sound
{
        public Sound(int frequency, long duration)
        {
        }

        /**
         * Unlike Nokia's, keeps no tune data.
         */
        public void init(byte[] data, int type)
        {
        }

        public void setGain(int gain)
        {
        }

        public void play(int loop)
        {
        }

        public void stop()
        {
        }

        public void release()
        {
        }
}

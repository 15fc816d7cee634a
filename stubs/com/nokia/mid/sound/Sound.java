package com.nokia.mid.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the Nokia UI API class of the same name, which no registry serves: plays a tone
 * through MIDP's Manager.playTone.
 */
public class Sound
{
    private int iNote;
    private int iDuration;
    private int iVolume = 100;

    public Sound(int iFreq, long lDuration)
    {
        init(iFreq, lDuration);
    }

    /**
     * Gain 0..255, as volume 0..100.
     */
    public void setGain(int iGain)
    {
        iVolume = iGain * 100 / 255;
    }

    /**
     * Sets the tone that the next play sounds: the frequency in hertz becomes the MIDI note
     * nearest to it (440 Hz is note 69, twelve notes an octave).
     */
    public void init(int iFreq, long lDuration)
    {
        // CLDC's Math has no log: step a semitone (the twelfth root of 2) at a time.
        double dRatio = iFreq / 440.0;
        iNote = 69;
        while (dRatio > 1.0293022366)
        {
            dRatio /= 1.0594630944;
            iNote++;
        }
        while (dRatio < 0.9715319412)
        {
            dRatio *= 1.0594630944;
            iNote--;
        }
        iDuration = (int) lDuration;
    }

    public void play(int iLoop)
    {
        try
        {
            for (int i = 0; i < iLoop; i++)
                Manager.playTone(iNote, iDuration, iVolume);
        }
        catch (MediaException e)
        {
        }
    }
}

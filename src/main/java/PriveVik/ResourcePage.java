/*
 * Static holder shared by the app for the MIDlet, its Display, the active canvas and one random
 * generator.
 */
package PriveVik;

import java.util.Random;

import javax.microedition.lcdui.Display;

public class ResourcePage
{
    private static final Random random = new Random();
    static GameZone instance;
    public static Display theDisplay;
    public static AnimatedFullCanvas FullCanvas;

    public ResourcePage()
    {
        FullCanvas = null;
    }

    public static int NextRandom() { return random.nextInt(); }
}

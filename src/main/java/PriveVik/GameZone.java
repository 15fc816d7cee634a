/*
 * MIDlet entry point. The constructor fills ResourcePage's statics with this MIDlet, its Display
 * and a DisplayEngineen canvas, and the static helpers here work through them. startApp shows the
 * canvas and starts its animation thread, pausing or destroying stops it, and quitApp destroys and
 * then notifies the platform.
 */
package PriveVik;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * - this is bare-bones : no config check, no license check..
 */
public class GameZone extends MIDlet
{

    public static boolean bPauseFlag = false;

    public ResourcePage RP;

    public GameZone()
    {
        bPauseFlag = false;

        RP = new ResourcePage();
        RP.instance = this;
        RP.theDisplay = Display.getDisplay(this);
        RP.FullCanvas = new DisplayEngineen();
    }


    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        if(RP.FullCanvas!=null)
            RP.FullCanvas.stop();
    }

    protected void startApp() throws MIDletStateChangeException
    {
        launchPage();
    }

    public static void launchPage()
    {
        ResourcePage.theDisplay.setCurrent(ResourcePage.FullCanvas);
        ResourcePage.FullCanvas.start();
        // Clearing the flag lets a later pauseMidlet call pause again.
        bPauseFlag = false;
    }

    public static void pauseMidlet()
    {
        if(!bPauseFlag) // just in case multiple call come in
        {
            bPauseFlag = true;
            ResourcePage.instance.pauseApp();
        }
    }

    protected void pauseApp()
    {
        ResourcePage.FullCanvas.stop();
    }

    public static void quitApp()
    {
        try
        {
            // destroyApp stops the animation thread before notifyDestroyed; any exception is
            // swallowed, so callers see no failure.
            ResourcePage.instance.destroyApp(false);
            ResourcePage.instance.notifyDestroyed();
        }
        catch (Exception e)
        {
        }
    }

}

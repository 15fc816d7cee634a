/*
 * Base for a full-screen canvas that animates at a fixed rate. A background thread calls the
 * subclass's tick, repaints the whole screen, waits for that paint, then waits out the rest of the
 * tick period. start launches the thread, stop ends it by clearing the field the loop checks, and
 * any key press quits the application.
 */
package PriveVik;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class AnimatedFullCanvas extends FullCanvas implements Runnable
{
    public static int  MILLIS_PER_TICK = 300;
    int iScreenWidth;
    int iScreenHeight;

    /**
     * Volatile so the loop sees stop's null promptly; a loop exits once this field no longer holds
     * its own thread.
     */
    private volatile Thread animationThread = null;

    public AnimatedFullCanvas()
    {
        iScreenWidth = getWidth();  // -------------- it really isn't wisdom to only set at constructor time!!!!
        iScreenHeight = getHeight();
    }


    // -----------------   THREAD HANDLING   --------------------------------------------
    synchronized void start()
    {
        animationThread = new Thread(this);
        animationThread.start();
    }

    synchronized void stop()
    {
        animationThread = null;
    }

    /**
     * Animation loop.
     */
    public void run()
    {
        Thread currentThread = Thread.currentThread();
        try
        {
            while (currentThread == animationThread)
            {
                long millisStart = System.currentTimeMillis();
                tick();
                repaint(0, 0, iScreenWidth, iScreenHeight);
                serviceRepaints();
                long millisTakenThisTick = System.currentTimeMillis() - millisStart;

                // A tick taking 100 ms waits the remaining 200 ms; a slow tick loops again with no
                // wait.
                if (millisTakenThisTick < MILLIS_PER_TICK)
                {
                    synchronized (this)
                    {
                        wait(MILLIS_PER_TICK - millisTakenThisTick);

                    }
                }
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    public abstract void tick();

    // ---------  CALL-backs :

    public void paint(Graphics g)
    {
        drawCanvas(g);
    }

    public abstract void drawCanvas(Graphics g);

    public void keyPressed(int keyCode)
    {
        GameZone.quitApp();
    } // end of keyPressed

}

package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The frame thread: each frame it drives the current target (the splash, the menu canvas or the
 * game controller), then sleeps. It can be started again after stop (startApp after pauseApp).
 */
public final class RenderLoop implements Runnable {
    // Frame pause for the game; slowDelay serves the splash and the menus.
    private static final int FAST_DELAY = 40;

    public int slowDelay = 100;
    public Canvas canvas;

    // Set from the splash loader thread and the MainCanvas worker.
    private volatile Object target;
    // The running thread; a thread whose reference was dropped by stop() ends.
    private volatile Thread thread;

    public final void setTarget(SplashCanvas splash) {
        target = splash;
    }

    public final void setTarget(MainCanvas main) {
        target = main;
    }

    public final void setTarget(JellyPopController controller) {
        target = controller;
    }

    public final synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final synchronized void stop() {
        thread = null;
    }

    public final void run() {
        Thread self = Thread.currentThread();
        while (thread == self) {
            Object current = target;
            try {
                if (current instanceof SplashCanvas) {
                    ((SplashCanvas) current).render();
                    ((SplashCanvas) current).flushGraphics();
                } else if (current instanceof MainCanvas) {
                    // The only place network events reach the screens.
                    ((MainCanvas) current).pollConnection();
                    ((MainCanvas) current).repaint();
                    ((MainCanvas) current).serviceRepaints();
                } else if (current instanceof JellyPopController) {
                    // In-game data, a player's leaving and room chat reach the game through the menu canvas.
                    if (canvas instanceof MainCanvas) {
                        ((MainCanvas) canvas).pollConnection();
                    }
                    ((JellyPopController) current).updateFrame();
                }
            } catch (Throwable e) {
                // One failed frame must not end the loop.
            }
            try {
                Thread.sleep(current instanceof JellyPopController ? FAST_DELAY : slowDelay);
            } catch (InterruptedException e) {
            }
        }
    }
}

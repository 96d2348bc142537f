import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Creates the canvas and makes it current at construction, so the display has a screen before
 * startApp runs.
 */
public final class CMIDlet extends MIDlet
{
    private WormsFortsCanvas canvas;

    public CMIDlet() {
        canvas = new WormsFortsCanvas(this);

        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void startApp() {
        // Runs again on every resume after pauseApp, which stops the thread. The host hides a
        // canvas that is made current again after showing it, so one that is current (or still
        // on its way from the constructor) is only shown again.
        Displayable shown = Display.getDisplay(this).getCurrent();
        if (shown == canvas) {
            canvas.showNotify();
        } else if (shown != null) {
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.startThread();
    }

    public final void pauseApp() {
        canvas.hideNotify();

        canvas.stopThread();
    }

    public final void destroyApp(boolean unconditional) {
        canvas.stopThread();
    }

    final void quit() {
        // notifyDestroyed does not call destroyApp, so the thread is stopped here first.
        destroyApp(false);
        notifyDestroyed();
    }
}

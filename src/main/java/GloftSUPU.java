import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSUPU extends MIDlet
{
    public static GloftSUPU instance = null;
    public static GameCanvas gameCanvas;

    public GloftSUPU()
    {
        GloftSUPU.instance = this;
    }

    public final void startApp()
    {
        // The canvas is built only on the first start; later calls after a pause reuse it and only
        // resume.
        if (gameCanvas == null)
        {
            gameCanvas = new GameCanvas(this, null);
            gameCanvas.startGame();
            // The display is stored before setCurrent so both branches can show the same canvas
            // again.
            GameCanvas.display = Display.getDisplay(this);
            GameCanvas.display.setCurrent(gameCanvas);
        }
        else
        {
            // The canvas is still the current screen. Setting it again would make the host hide
            // it right after showing it, which pauses the game again; showNotify resumes it as
            // coming back into view does.
            gameCanvas.showNotify();
        }
    }

    public final void pauseApp()
    {
        GameCanvas.pauseGame();
    }

    public final void destroyApp(boolean unconditional)
    {
        if (gameCanvas != null) {
            // Setting exitCode is the only signal sent to the canvas on destroy; nothing is freed
            // here.
            GameCanvas.exitCode = -1;
        }
    }
}

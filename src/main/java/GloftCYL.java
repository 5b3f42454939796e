/*
 * MIDlet entry point: creates one shared game canvas on first start, shows it on every start or
 * resume, and clears both static references on destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftCYL extends MIDlet
{
	public static GloftCYL instance = null;
	public static GameCanvas gameCanvas = null;

	public void startApp()
	{
		// Guards let a resumed startApp reuse the existing canvas.
		if( null == GloftCYL.instance )
			GloftCYL.instance = this;	
		if( null == GloftCYL.gameCanvas )
			GloftCYL.gameCanvas = new GameCanvas();
		Display.getDisplay( this ).setCurrent( GloftCYL.gameCanvas );
    }

	public void pauseApp() {}

	public void destroyApp(boolean unconditional)
	{
		this.notifyDestroyed ();
		gameCanvas = null;
		instance = null;
	}
}

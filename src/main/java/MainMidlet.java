/*
 * MIDlet entry point that builds the GameScreen and the Display once in the constructor, shows the
 * screen on start, and forwards pause to the screen's hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {

	public MainMidlet(){
		gameCanvas = new GameScreen (this);
		display = Display.getDisplay (this);
	}
	
	public final void startApp () throws MIDletStateChangeException{
		display.setCurrent (gameCanvas);
	}

	public final void destroyApp (boolean unconditional) throws MIDletStateChangeException{
	}

	public final void pauseApp (){
		gameCanvas.hideNotify ();
	}

	public final void exitApp (){
		// Under MIDP the application manager does not call destroyApp after notifyDestroyed, so no
		// cleanup runs here.
		notifyDestroyed ();
		System.gc ();
	}
	public GameScreen gameCanvas;
	public Display   display;
}

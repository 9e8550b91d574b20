/*
 * Connects the MIDlet lifecycle to one GameCanvas, forwarding start, pause and destroy callbacks
 * to it.
 */
import javax.microedition.midlet.MIDlet;

public class AppMain extends MIDlet {
	private GameCanvas controller;
	public AppMain (){
		super();
		controller = new GameCanvas(this);
	}
	public void destroyApp(boolean unconditional) {
		controller.stop();
	}

	public void pauseApp() {
		controller.hideNotify();
	}

	public void startApp() {
		// Any Error or Exception from update ends the MIDlet instead of propagating to the
		// platform.
		try {
			controller.update();
		} catch (Error e) {
			notifyDestroyed();
		}catch (Exception e) {
			notifyDestroyed();
		}
	}
}

import javax.microedition.lcdui.Display;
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
		// The emulator calls this on its window thread; the pause waits for a paint while it holds
		// the canvas, so it is handed to the event thread, which paints.
		Display.getDisplay(this).callSerially(new Runnable() {
			public void run() {
				controller.hideNotify();
			}
		});
	}

	public void startApp() {
		// Any Error or Exception from update ends the MIDlet; destroyApp is not called then.
		try {
			controller.update();
		} catch (Error e) {
			notifyDestroyed();
		}catch (Exception e) {
			notifyDestroyed();
		}
	}
}

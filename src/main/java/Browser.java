/*
 * Starts the browser once. The first startApp loads and initializes Resources, builds the main
 * BrowserView and runs its start-up directly or queued on the display. Later startApp calls after
 * a pause only clear the flag. destroyApp saves the download form and resets needsStart.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {
	public Display display;
	public boolean paused;
	public static BrowserView mainView;
	public static boolean needsStart=true;

	public final void startApp() {
		display=Display.getDisplay(this);
		if(paused){
			paused=false;
			return;
		}
		if(!needsStart){
			//midlet started
			return;
		}
		needsStart=false;
		Resources.load(this);
		Resources.initialize();
		//create main screen
		mainView=new BrowserView(this);
		mainView.repaint();
		if(Resources.directStart){
			// run the view's start-up in the current thread
			mainView.run();
		}
		else{
			// callSerially runs the view only after pending repaints are serviced, so the repaint
			// above comes first.
			display.callSerially(mainView);
		}
	}
	
	public final void destroyApp(boolean destroyMIDLet) {
		if(mainView!=null && mainView.downloadScreen!=null){
			Resources.saveState(mainView.downloadScreen.urlForm);
		}
		Resources.exiting=true;
		needsStart=true;
	}
	public final void pauseApp() {
		paused=true;
	}
}

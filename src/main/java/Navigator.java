import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Switches the screens shown on the MIDlet's display.
 */
public final class Navigator {
	public BrowserView browserView;
	private Display display;
	
	public Navigator(Display midlet_display, BrowserView view){
		display=midlet_display;
		browserView=view;
	}
	
	public final void setCurrent(Displayable screen){
		display.setCurrent(screen);
	}
	
	/**
	 * Shows the view; null shows the browser view.
	 */
	public final void showView(Displayable view){
		display.setCurrent(view==null?browserView:view);
	}
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The browser's main screen: it shows the current URL, and its command opens the load form.
 */
public final class BrowserView extends Canvas implements CommandListener, Runnable {
	public DownloadScreen downloadScreen;
	private Navigator navigator;
	private Command loadCommand=new Command("Загрузить",Command.SCREEN,1);
	
	public BrowserView(Browser browser){
		navigator=new Navigator(browser.display,this);
		downloadScreen=new DownloadScreen(navigator);
		addCommand(loadCommand);
		setCommandListener(this);
	}
	
	protected final void paint(Graphics g){
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,getWidth(),getHeight());
		g.setColor(0);
		g.drawString(downloadScreen.currentUrl,0,0,Graphics.TOP|Graphics.LEFT);
	}
	
	public final void commandAction(Command c, Displayable d){
		downloadScreen.showLoadForm();
	}
	
	/**
	 * Start-up: brings back the URL and save-as path of the last run, then shows this view.
	 */
	public final void run(){
		String url=Resources.url;
		downloadScreen.currentUrl=url==null || url.length()==0?"http://":url;
		if(Resources.path!=null)
			((TextField)downloadScreen.urlForm.get(1)).setString(Resources.path);
		navigator.showView(this);
	}
}

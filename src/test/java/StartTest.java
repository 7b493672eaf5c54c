/*
 * Checks start-up state across three cases. The load form takes its URL from currentUrl. The
 * save-as field keeps its folder but takes the URL's file name. A restart brings back both fields,
 * and pausing then resuming keeps the same view object on screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsBrowserViewAndItsLoadForm() throws Exception{
		Browser browser=Phone.start();
		Form form=Browser.mainView.downloadScreen.urlForm;
		Browser.mainView.downloadScreen.currentUrl="http://host/d/f.bin";
		Phone.press(browser,"Загрузить");
		Phone.waitFor(browser,form);
		Phone.field(form,1).setString("a:/old/x.zip");
		Phone.press(browser,"Браузер");
		Phone.waitFor(browser,Browser.mainView);
		Phone.press(browser,"Загрузить");
		assertEquals("http://host/d/f.bin",Phone.field(form,0).getString());
		// The folder a:/old/ from the field plus f.bin from the URL gives a:/old/f.bin.
		assertEquals("a:/old/f.bin",Phone.field(form,1).getString());
	}

	@Test
	public void restartBringsBackUrlAndPath() throws Exception{
		Browser browser=Phone.start();
		Phone.press(browser,"Загрузить");
		Form form=Browser.mainView.downloadScreen.urlForm;
		Phone.field(form,0).setString("http://h/x/y.zip");
		Phone.field(form,1).setString("a:/dir/y.zip");
		// A second start without closing the first. It sees the fields set here even though the
		// form's load command was never pressed.
		browser=Phone.start();
		assertEquals("http://h/x/y.zip",Browser.mainView.downloadScreen.currentUrl);
		Phone.press(browser,"Загрузить");
		assertEquals("a:/dir/y.zip",Phone.field(Browser.mainView.downloadScreen.urlForm,1).getString());
	}

	@Test
	public void pauseAndResumeKeepTheView() throws Exception{
		Browser browser=Phone.start();
		BrowserView view=Browser.mainView;
		// pauseApp followed by startApp must neither build a new BrowserView nor change the
		// screen.
		browser.pauseApp();
		browser.startApp();
		assertSame(view,Browser.mainView);
		assertSame(view,Phone.current(browser));
	}
}

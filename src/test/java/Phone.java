/*
 * Shared by all the tests. Its static fields are switches that the server handler reads on each
 * request, so a test may change them between loads; volatile lets the server's threads see the
 * changes. start launches a new emulator on every call, while the server is created once and kept
 * for the whole JVM. until, waitFor and press poll the current screen, because the screen can
 * change after a command returns.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Browser in MicroEmulator as the README's headless start does, presses commands as the
 * user would, and serves /f.bin (with ranges or without) from 127.0.0.1. With whole set, it
 * offers ranges but sends the whole file; pause delays its headers.
 */
public class Phone {
	static final File DISK=new File("target/disk");
	/**
	 * Filled by a Random seeded with 1, so every run serves the same 300000 bytes.
	 */
	static final byte[] DATA=new byte[300000];
	static HttpServer server;
	static volatile boolean ranges;
	static volatile int delay, pause;
	static volatile boolean whole;

	static Browser start() throws Exception{
		System.setProperty("java.awt.headless","true");
		System.setProperty("siemens.disk",DISK.getPath());
		// Cleared so that a capacity set by an earlier test does not carry over; the stub then
		// counts the folder's real free space.
		System.clearProperty("siemens.capacity");
		// Runs headless with a memory record store, and the system class loader lets the test
		// classpath supply Browser.
		Headless.main(new String[]{"--rms","memory","--appclassloader","system","Browser"});
		Browser browser=(Browser)MIDletBridge.getCurrentMIDlet();
		waitFor(browser,Browser.mainView);
		return browser;
	}

	static String serve() throws Exception{
		if(server==null){
			new java.util.Random(1).nextBytes(DATA);
			// Port 0 lets the system pick a free port, which serve puts into the returned URL.
			server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
			server.createContext("/",ex->{
				String range=ex.getRequestHeaders().getFirst("Range");
				try{
					Thread.sleep(pause);
				}
				catch(InterruptedException e){
				}
				// Non-digits are stripped from the Range header, so "bytes=100000-" gives 100000.
				// Without ranges, with whole set, or with no header, the body starts at 0.
				int from=ranges && !whole && range!=null?Integer.parseInt(range.replaceAll("\\D","")):0;
				if(ranges)
					ex.getResponseHeaders().add("Accept-Ranges","bytes");
				// Accept-Ranges is added before this check, so a 404 may still carry it.
				if(!ex.getRequestURI().getPath().equals("/f.bin")){
					ex.sendResponseHeaders(404,-1);
					ex.close();
					return;
				}
				// Returns 206 with the rest when a start above 0 was taken, else 200 with all
				// 300000 bytes.
				ex.sendResponseHeaders(from>0?206:200,DATA.length-from);
				try(OutputStream out=ex.getResponseBody()){
					// Sends 1024-byte chunks, sleeping delay ms after each one. When the client
					// closes the connection the write fails, and the catch ends the loop quietly.
					for(int i=from;i<DATA.length;i+=1024,Thread.sleep(delay))
						out.write(DATA,i,Math.min(1024,DATA.length-i));
				}
				catch(Exception stopped){
				}
			});
			server.start();
		}
		return "http://127.0.0.1:"+server.getAddress().getPort()+"/";
	}

	static void until(String what,BooleanSupplier done) throws Exception{
		// Polls at most 500 times, 20 ms apart, which is about ten seconds, then checks one last
		// time before failing.
		for(int i=0;i<500 && !done.getAsBoolean();++i)
			Thread.sleep(20);
		if(!done.getAsBoolean())
			throw new AssertionError("not "+what);
	}

	static Displayable current(Browser browser){
		return browser.display.getCurrent();
	}

	static void waitFor(Browser browser,Displayable screen) throws Exception{
		until("shown: "+screen,()->current(browser)==screen);
	}

	static CommandListener listener(Displayable screen) throws Exception{
		// The listener and command vector are read through non-public Displayable methods by
		// reflection.
		Method listener=Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		return (CommandListener)listener.invoke(screen);
	}

	/** Presses the command once the shown screen has it; returns that screen. */
	static Displayable press(Browser browser,String label) throws Exception{
		Method commands=Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		// The label is looked for on the current screen every 20 ms. commandAction then runs on
		// the test thread.
		for(int i=0;i<500;++i,Thread.sleep(20)){
			Displayable screen=current(browser);
			for(Object c:(Vector<?>)commands.invoke(screen))
				if(((Command)c).getLabel().equals(label)){
					listener(screen).commandAction((Command)c,screen);
					return screen;
				}
		}
		throw new AssertionError("not offered: "+label);
	}

	/** Chooses a row of the shown list, as the select key does. */
	static void select(Browser browser,String row) throws Exception{
		List list=(List)current(browser);
		// Each row with that text is selected, then SELECT_COMMAND is sent the way the select key
		// of an implicit list reports it.
		for(int i=0;i<list.size();++i)
			if(list.getString(i).equals(row)){
				list.setSelectedIndex(i,true);
				listener(list).commandAction(List.SELECT_COMMAND,list);
			}
	}

	static TextField field(Form form,int index){
		return (TextField)form.get(index);
	}
}

/*
 * Drives the load form end to end against Phone's local server. Each test fills the URL, the
 * save-as path and two check boxes, presses the form's load command, then reads the message screen
 * that follows and compares the saved file with Phone.DATA. Before each test the server switches
 * are reset so that ranges are on with no delay and no pause, a fresh MIDlet is started, and the
 * saved file is deleted so that no part from an earlier run remains.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

public class DownloadTest {
	Browser browser;
	Form form;
	String url;
	/**
	 * The stub maps the drive path a:/f.bin to f.bin under Phone.DISK, so this is the file every
	 * load here writes.
	 */
	File saved=new File(Phone.DISK,"f.bin");

	@Before
	public void start() throws Exception{
		url=Phone.serve()+"f.bin";
		Phone.ranges=true;
		// With both at zero, the server sends its headers and all chunks at once; tests that need
		// a slow transfer raise them afterwards.
		Phone.delay=Phone.pause=0;
		Phone.whole=false;
		browser=Phone.start();
		form=Browser.mainView.downloadScreen.urlForm;
		saved.delete();
	}

	/**
	 * The first press opens the form. Index 0 of items 2 and 3 then takes the resume and back
	 * flags.
	 */
	void fill(String from,boolean resume,boolean back) throws Exception{
		Phone.press(browser,"Загрузить");
		Phone.waitFor(browser,form);
		Phone.field(form,0).setString(from);
		Phone.field(form,1).setString("a:/f.bin");
		((ChoiceGroup)form.get(2)).setSelectedIndex(0,resume);
		((ChoiceGroup)form.get(3)).setSelectedIndex(0,back);
	}

	/**
	 * The second press is the form's own load command, which starts the transfer.
	 */
	void load(String from,boolean resume,boolean back) throws Exception{
		fill(from,resume,back);
		Phone.press(browser,"Загрузить");
	}

	/** Presses OK on the shown message, which returns to the browser view; returns its text. */
	String message() throws Exception{
		String text=((StringItem)((Form)Phone.press(browser,"OK")).get(0)).getText();
		Phone.waitFor(browser,Browser.mainView);
		return text;
	}

	/**
	 * True only when the file holds exactly the 300000 served bytes.
	 */
	boolean complete() throws Exception{
		return Arrays.equals(Phone.DATA,Files.readAllBytes(saved.toPath()));
	}

	/**
	 * Polls for a screen titled for low memory, which is the question shown when space is short.
	 */
	void askedForSpace() throws Exception{
		Phone.until("asked",()->"Не хватает памяти".equals(Phone.current(browser).getTitle()));
	}

	@Test
	public void loadWritesTheFileThenReturnsOrReports() throws Exception{
		// With back set, no message is shown, so the browser view coming back marks the end of the
		// load.
		load(url,false,true);
		Phone.waitFor(browser,Browser.mainView);
		assertTrue(complete());
		load(url,false,false);
		assertEquals("Загрузка завершена успешно",message());
		assertTrue(complete());
	}

	@Test
	public void resumeContinuesOnlyWhereServerHasRanges() throws Exception{
		// Leaves a 100000-byte prefix on disk. The server takes the digits of the Range header as
		// its start, so with ranges only the rest is sent.
		Files.write(saved.toPath(),Arrays.copyOf(Phone.DATA,100000));
		load(url,true,false);
		assertEquals("Загрузка завершена успешно",message());
		assertTrue(complete());
		// Without Accept-Ranges, a resume is refused with a message.
		Phone.ranges=false;
		load(url,true,false);
		assertEquals("Сервер не поддерживает докачивания",message());
		// With whole set, ranges are offered but all bytes come back with status 200. That is
		// refused too, and the prefix keeps its 100000 bytes.
		Phone.ranges=Phone.whole=true;
		Files.write(saved.toPath(),Arrays.copyOf(Phone.DATA,100000));
		load(url,true,false);
		assertEquals("Сервер не поддерживает докачивания",message());
		assertEquals(100000,saved.length());
	}

	@Test
	public void missingFileAndBadPathAreReported() throws Exception{
		// Any path other than /f.bin gets a 404 from the server.
		load(url+".gone",false,false);
		assertTrue(message().startsWith("HTTP 404: "));
		fill(url,false,false);
		// No test creates a:/no/, so opening the file there fails.
		Phone.field(form,1).setString("a:/no/f.bin");
		Phone.press(browser,"Загрузить");
		assertEquals("Ошибка открытия файла: a:/no/f.bin",message());
	}

	@Test
	public void stopLeavesAPartThatResumeCompletes() throws Exception{
		// At 5 ms after each 1024-byte chunk, the 293 chunks take about 1.5 s, so Stop lands
		// mid-transfer.
		Phone.delay=5;
		load(url,false,false);
		Phone.until("loading",()->saved.length()>0);
		Phone.press(browser,"Стоп");
		Thread.sleep(500);
		assertSame(Browser.mainView,Phone.current(browser));
		// messageForm is private, so its title is read by reflection.
		java.lang.reflect.Field messages=DownloadScreen.class.getDeclaredField("messageForm");
		messages.setAccessible(true);
		assertEquals("Сообщение",((Form)messages.get(Browser.mainView.downloadScreen)).getTitle());
		assertTrue(saved.length()<Phone.DATA.length);
		Phone.delay=0;
		load(url,true,false);
		assertEquals("Загрузка завершена успешно",message());
		assertTrue(complete());
	}

	@Test
	public void lowSpaceIsReportedOrAsked() throws Exception{
		// The stub's free space becomes 100000 minus what the disk folder already uses, below the
		// 300000 served.
		System.setProperty("siemens.capacity","100000");
		// Without ranges, the shortage is reported with the 300000 bytes needed.
		Phone.ranges=false;
		load(url,false,false);
		assertTrue(message().contains("Необходимо: 300000"));
		// With ranges the user is asked instead. Нет returns to the browser view, and Да loads
		// until the stub's write throws Диск заполнен.
		Phone.ranges=true;
		Phone.delay=10;
		load(url,false,false);
		askedForSpace();
		Phone.press(browser,"Нет");
		Thread.sleep(300);
		assertSame(Browser.mainView,Phone.current(browser));
		load(url,false,false);
		askedForSpace();
		Phone.press(browser,"Да");
		Phone.until("loading",()->Phone.current(browser).getTitle().startsWith("Загрузка"));
		assertEquals("Диск заполнен",message());
		assertTrue(saved.length()<=100000);
	}

	@Test
	public void linkInfoShowsHeadersOrError() throws Exception{
		fill(url,false,false);
		// Holds the server's headers for a second. The press must still return within 500 ms.
		Phone.pause=1000;
		long pressed=System.currentTimeMillis();
		Phone.press(browser,"Инфо о ссылке");
		assertTrue("the screen waits for the server",System.currentTimeMillis()-pressed<500);
		String info=message();
		assertTrue(info,info.contains("Response Code: 200") && info.contains("Length: 300000"));
		// Port 1 has nothing serving it here, so the info request fails and its error text is
		// shown.
		fill("http://127.0.0.1:1/",false,false);
		Phone.press(browser,"Инфо о ссылке");
		assertEquals("Ошибка при получении информации о ссылке",message());
	}
}

/*
 * Downloads an HTTP URL into a file through the device File API, using three forms: the URL form
 * (address, target path, resume and return-to-browser options), a loading form with a gauge, and a
 * message form. The Load command copies the fields into pending values, and startDownload shows
 * the loading form and runs download on a new thread. The loop writes each read to the file and
 * updates the gauge until end of stream or until the cancelled flag is set by Stop. The
 * connection, stream and file are shared fields released by closeConnections before and after each
 * download and after an info request.
 */
import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class DownloadScreen implements CommandListener, Runnable {
	
	private Navigator navigator;
	private SaveDialog saveDialog;
	
	public Form urlForm;
	private TextField
		urlField, saveAsField;
	private ChoiceGroup
		modeGroup,
		afterGroup;
	private Command
		loadCommand=new Command("Загрузить",Command.SCREEN,1),
		saveCommand=new Command("Сохранить в ...",Command.SCREEN,2),
		infoCommand=new Command("Инфо о ссылке",Command.SCREEN,3),
		browserCommand=new Command("Браузер",Command.BACK,4);
	
	private Form loadingForm;
	private Gauge progressGauge;
	private StringItem 
		statusItem,
		detailItem;
	private Command
		stopCommand;
	
	private Form messageForm;
	private StringItem messageItem;
	private Command okCommand;
	
	/**
	 * Carry the request from the UI thread to run(), which takes no arguments.
	 */
	private String
		pendingUrl, pendingPath;
	public String currentUrl;
	/**
	 * cancelled is set by Stop, by No on the space alert or by any error; it ends the read loop
	 * and suppresses the completion handling.
	 */
	private boolean
		cancelled,
		resumeMode;
	/**
	 * Starts true and keeps the last download's choice, which showLoadForm puts back into the
	 * checkbox.
	 */
	private boolean returnToBrowser;
	
	private HttpConnection connection;
	private InputStream inputStream;
	private File outputFile;
	/**
	 * Handle returned by outputFile.open and passed to every later file call; a negative value is
	 * treated as an open failure.
	 */
	private int fileHandle;
	
	/**
	 * Created anew for each low-space alert; commandAction recognises them by identity.
	 */
	public Command alertYesCommand, alertNoCommand;
	
	public DownloadScreen(Navigator nav){
		navigator=nav;
		
		urlForm=new Form("Загрузить");
		
		modeGroup=new ChoiceGroup("Режим загрузки",ChoiceGroup.MULTIPLE);
		modeGroup.append("Докачать прерванную",null);
		afterGroup=new ChoiceGroup("После окончания загрузки",ChoiceGroup.MULTIPLE);
		afterGroup.append("Вернуться в браузер",null);
		
		urlField=new TextField("URL:","",255,TextField.URL);
		saveAsField=new TextField("Сохранить как:","a:/",255,TextField.ANY);
		
		urlForm.addCommand(loadCommand);
		urlForm.addCommand(saveCommand);
		urlForm.addCommand(infoCommand);
		urlForm.addCommand(browserCommand);
		urlForm.append(urlField);
		urlForm.append(saveAsField);
		urlForm.append(modeGroup);
		urlForm.append(afterGroup);
		urlForm.setCommandListener(this);
		resumeMode=false;
		returnToBrowser=true;
		
		loadingForm=new Form("Загрузка");
		// The max of 9 is only initial; setProgressState replaces it before any progress is shown.
		progressGauge=new Gauge("Соединение с сервером",false,9,0);
		statusItem=new StringItem("","");
		detailItem=new StringItem("","");
		stopCommand=new Command("Стоп",Command.SCREEN,1);
		loadingForm.addCommand(stopCommand);
		loadingForm.append(progressGauge);
		loadingForm.append(statusItem);
		loadingForm.append(detailItem);
		loadingForm.setCommandListener(this);
		
		messageForm=new Form("Сообщение");
		okCommand=new Command("OK",Command.OK,1);
		messageItem=new StringItem("","");
		messageForm.addCommand(okCommand);
		messageForm.append(messageItem);
		messageForm.setCommandListener(this);
	}
	
	public final void showLoadForm(){
		pendingUrl=currentUrl;
		urlField.setString(pendingUrl);
		// Keeps the directory part of the current target path and appends the file-name part of
		// the URL, as SaveDialog derives them.
		saveAsField.setString(SaveDialog.directoryOf(saveAsField.getString())+SaveDialog.fileNameOf(pendingUrl));
		afterGroup.setSelectedIndex(0,returnToBrowser);
		navigator.setCurrent(urlForm);
	}
	
	/**
	 * Stores the arguments in fields for run() and shows the loading form before the worker thread
	 * starts.
	 */
	private void startDownload(String url, String path, boolean resume,boolean return_to_browser){
		pendingUrl=url;
		pendingPath=path;
		resumeMode=resume;
		returnToBrowser=return_to_browser;
		navigator.setCurrent(loadingForm);
		new Thread(this).start();
	}
	
	private boolean running=false;
	
	/**
	 * Errors inside download are already shown on the message form; only what escapes it is logged
	 * here.
	 */
	public final void run() {
		try{
			resetState();
			download(pendingUrl, pendingPath, resumeMode,returnToBrowser);
		}
		catch(Exception ex){
			System.out.println("Error at run");
		}
	}

	private void resetState(){
		cancelled=false;
		running=true;
	}
	private void cancel(){
		cancelled=true;
	}

	private void download(String url, String path,boolean resume,boolean return_to_browser) throws Exception{
		// The fields are shared with earlier downloads and info requests, so anything still open
		// is released first.
		closeConnections();
		setProgressState("Загрузка","Соединение с сервером","","",0);
		try{
			int dataRetrieved;
			// Without resume, an existing file is deleted so the download starts at offset 0; an
			// exists result of -1 is taken as no file, and a failed delete is ignored.
			if(!resume && File.exists(path)!=-1){
				try{
					File.delete(path);
				}
				catch(IOException ioex){
				}
			}
			outputFile=new File();
			fileHandle=outputFile.open(path);
			if(fileHandle<0){
				throw new Exception("Ошибка открытия файла: " + path);
			}
			
			connection=(HttpConnection) Connector.open(url,Connector.READ_WRITE,true);
			// Seeking to the end makes writes append; filePos is 0 for a new file and the existing
			// size on resume, so the Range header reads for example "bytes=0-" or "bytes=300000-".
			int filePos=outputFile.length(fileHandle);
			outputFile.seek(fileHandle,filePos);
			connection.setRequestProperty("Range","bytes="+filePos+"-");
			String accept_ranges=connection.getHeaderField("Accept-Ranges");
			// A missing header, or "none" in any letter case, counts as no support for ranges.
			boolean canDownloadPartially=accept_ranges!=null && !accept_ranges.toUpperCase().equals("NONE");
			if(resume && !canDownloadPartially){
				throw new IOException("Сервер не поддерживает докачивания");
			}
			// Only 200 and 206 are accepted; any other code becomes an error carrying the server's
			// message.
			int responseCode;
			if((responseCode=connection.getResponseCode()) != HttpConnection.HTTP_OK 
				&& responseCode != HttpConnection.HTTP_PARTIAL){
				throw new Exception("HTTP " + responseCode + ": " + connection.getResponseMessage());
			}
			// A full answer to a resume would be written after the bytes already on disk.
			if(resume && filePos>0 && responseCode==HttpConnection.HTTP_OK){
				throw new IOException("Сервер не поддерживает докачивания");
			}
			
			// On resume, the bytes already on disk are added to this response's length. For
			// example, 300000 on disk plus 200000 sent gives 500000. An unknown length stays -1.
			int contentLength=(int)connection.getLength();
			if(resume && contentLength>=0){
				contentLength+=filePos;
			}
			// Keeps 1024 bytes of storage in reserve.
			int freeSpace=File.spaceAvailable()-1024;
			// Only the part not yet on disk needs room.
			if(freeSpace<contentLength-filePos && !canDownloadPartially){
				throw new Exception("Недостаточно свободного места на диске, т.к. сервер не поддерживает докачивания.\n\rСвободно: "+freeSpace+"\n\rНеобходимо: "+contentLength);
			}
			else if(freeSpace<contentLength-filePos && canDownloadPartially){
				String text="Недостаточно свободного места на диске"
					+ "\n\rСвободно: "+freeSpace
					+ "\n\rНеобходимо: "+(contentLength-filePos)
					+" но, т.к. сервер поддерживает докачивание,"
					+" вы можете загрузить часть файла до заполнения памяти, а после догрузить оставшуюся часть."
					+" Вы согласны загрузить файл в несколько частей?";
				Alert alert=new Alert("Не хватает памяти",text,null,AlertType.CONFIRMATION);
				alertYesCommand=new Command("Да",Command.SCREEN,1);
				alertNoCommand=new Command("Нет",Command.SCREEN,1);
				alert.addCommand(alertYesCommand);
				alert.addCommand(alertNoCommand);
				alert.setCommandListener(this);
				navigator.setCurrent(alert);
			}
			
			if(!running){
				cancel();
				return;
			}
			
			// Download into a new file, when the total is unknown, or when the total exceeds what is
			// on disk. A complete file skips the loop and counts as finished.
			if(filePos==0 || contentLength<0 || filePos < contentLength){
				int contentLengthK, dataRetrievedK, speed;
				long elapsedTime, 
					startRetrievingTime= System.currentTimeMillis();
				speed=0;
				// The gauge counts kilobytes, e.g. 500000 bytes gives a max of 488.
				if(contentLength>0){
					contentLengthK=contentLength/1024;
					setProgressState("Загрузка","Размер: "+contentLengthK+"Кб","Осталось: ?","Скорость: ?",contentLengthK);
				}
				else{
					contentLengthK=0;
					setProgressState("Загрузка","Размер: ?","Скорость: ?","",0);
				}
				inputStream=connection.openInputStream();
				byte[] buffer=new byte[1024];
				dataRetrieved=0;
				int retrieved;
				do{
					// A read of -1 means end of stream and ends the loop; otherwise each chunk is
					// written at once.
					if((retrieved=inputStream.read(buffer, 0, buffer.length))==-1){
						break;
					}
					dataRetrieved+=retrieved;
					outputFile.write(fileHandle,buffer, 0, retrieved);
					dataRetrievedK=dataRetrieved/1024;
					// Speed is bytes per second, e.g. 51200 bytes in 2000 ms gives 25600; it is
					// skipped at 0 ms to avoid dividing by zero.
					if((elapsedTime=System.currentTimeMillis()-startRetrievingTime)!=0L){
						speed=(int)(1000L*dataRetrieved/elapsedTime);
					}
					if(contentLengthK>0){
						// The gauge, size and time left include bytes from earlier parts, while the
						// percentage counts only this session.
						int totalRetrievedK=(filePos+dataRetrieved)/1024;
						// seconds left, estimated from the kilobytes not yet on disk
						int secondsLeft=speed!=0?1024*(contentLengthK-totalRetrievedK)/speed:1024*(contentLengthK-totalRetrievedK);
						// With 488 KB in total, 288 KB on disk and 25600 b/s, 1024*200/25600 gives
						// 8 seconds, shown as "0:08"; at speed 0 the estimate uses one second per
						// byte left.
						int minutesLeft=secondsLeft/60, secondsOfMinute=secondsLeft%60;
						setProgressValue("Загрузка "+(dataRetrievedK*100)/contentLengthK+"%",totalRetrievedK+"Кб/"+contentLengthK+"Кб","Осталось: "+minutesLeft+":"+(secondsOfMinute>=10?"":"0")+secondsOfMinute,"Скорость: "+speed+" б/с",totalRetrievedK);
					}
					else{
						// With an unknown length only the kilobytes so far and the speed are
						// shown, and the gauge stays at 0.
						setProgressValue("Загрузка",dataRetrievedK+"Кб","Скорость: "+speed+" б/с","",0);
					}
				} while(!cancelled);
			}
			if(!cancelled && !return_to_browser){
				showMessage("Загрузка","Загрузка завершена успешно");
			}
			// Returning to the browser reuses the Browser command's handling in commandAction.
			if(!cancelled && return_to_browser){
				commandAction(browserCommand,loadingForm);
			}
		}
		catch(Exception ex){
			// Any failure, including the checks above, is reported with its message, and cancelled
			// keeps completion handling from running.
			showMessage("Ошибка",ex.getMessage());
			cancelled=true;
		}
		finally{
			// Runs on every exit, so the file, stream and connection are released after success,
			// cancel or error.
			closeConnections();
		}
	}
	
	/**
	 * Opens a plain connection and reads its headers into one text; any exception leads to the
	 * fallback text, and the finally closes the connection before either return.
	 */
	private String fetchInfo(String url){
		try{
			connection=(HttpConnection) Connector.open(url);
			return "URL: "+url+"\n\nDate: "+new Date(connection.getDate())+"\n\nLast Modified: "+new Date(connection.getLastModified())+connection.getRequestMethod()+"\n\nResponse Message: "+connection.getResponseMessage()+"\n\nResponse Code: "+connection.getResponseCode()+"\n\nLength: "+(int)connection.getLength();
		}
		catch(Exception ex){
		}
		finally{
			closeConnections();
		}
		return "Ошибка при получении информации о ссылке";
	}
	
	/**
	 * Each resource is closed in its own try so one failure does not skip the rest; nulling the
	 * fields makes repeated calls do nothing.
	 */
	private void closeConnections(){
		try{
			if(outputFile!=null){
				outputFile.close(fileHandle);
				outputFile=null;
			}
		}
		catch(Exception ioex){}
		try{
			if(inputStream!=null){
				inputStream.close();
				inputStream=null;
			}
		}
		catch(Exception ioex){}
		try{
			if(connection!=null){
				connection.close();
				connection=null;
			}
		}
		catch(Exception ioex){}
	}
		
	/**
	 * Resets the gauge to 0; a max of 0 or less is replaced by 1, since an unknown length passes
	 * 0.
	 */
	private void setProgressState(String title,String gLabel,String status,String detail,int max){
		loadingForm.setTitle(title);
		progressGauge.setLabel(gLabel);
		statusItem.setText(status+"\n");
		detailItem.setText(detail);
		progressGauge.setMaxValue(max>0?max:1);
		progressGauge.setValue(0);
	}
	/**
	 * Moves the gauge within the max set by setProgressState; the value must stay within it.
	 */
	private void setProgressValue(String title,String gLabel,String status,String detail,int value){
		loadingForm.setTitle(title);
		progressGauge.setLabel(gLabel);
		statusItem.setText(status);
		detailItem.setText(detail);
		progressGauge.setValue(value);
	}
	private void showMessage(String title,String message){
		messageForm.setTitle(title);
		messageItem.setText(message);
		navigator.setCurrent(messageForm);
	}
	
	/**
	 * Commands are told apart by identity, and the branches check them in this order.
	 */
	public final void commandAction(Command c, Displayable d) {
		if(c==loadCommand){
			// The field values are read here on the UI thread, before the worker thread starts.
			pendingUrl=urlField.getString();
			pendingPath=saveAsField.getString();
			startDownload(pendingUrl,pendingPath,modeGroup.isSelected(0),afterGroup.isSelected(0));
		}
		else if(c==saveCommand){
			// The SaveDialog is created on first use and reused afterwards.
			if(saveDialog==null)
				saveDialog=new SaveDialog(navigator,urlForm);
			saveDialog.show(saveAsField,true);
		}
		else if(c==infoCommand){
			// The request runs on its own thread, so the screen stays responsive while it waits.
			new Thread(){
				public void run(){
					showMessage("URL инфо",fetchInfo(urlField.getString()));
				}
			}.start();
		}
		else if(c==okCommand){
			// Leaving the message form releases anything left open and calls
			// navigator.showView(null).
			closeConnections();
			navigator.showView(null);
		}
		else if(c==stopCommand || c==alertNoCommand){
			// The flag ends the loop after its current read; the download's finally then releases
			// the resources, so they are not closed under the running loop.
			cancel();
			navigator.showView(null);
		}
		else if(c==alertYesCommand){
			// Yes only shows the loading form again; the download thread has carried on meanwhile.
			navigator.setCurrent(loadingForm);
		}
		else if(c==browserCommand){
			navigator.showView(navigator.browserView);
		}
	}
}

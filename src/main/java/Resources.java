import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The string table, the start flags, and the load form's URL and save-as path kept between runs.
 */
public final class Resources {
	public static boolean directStart, exiting;
	public static String url, path;
	private static Hashtable strings=new Hashtable();
	
	/**
	 * Reads strings.txt, one "id=text" line a string, and the Direct-Start application property.
	 */
	public static void load(MIDlet midlet){
		directStart="true".equals(midlet.getAppProperty("Direct-Start"));
		try{
			InputStreamReader in=new InputStreamReader(midlet.getClass().getResourceAsStream("/strings.txt"),"UTF-8");
			StringBuffer line=new StringBuffer();
			int c;
			do{
				if((c=in.read())!='\n' && c!=-1){
					line.append((char)c);
					continue;
				}
				String text=line.toString();
				int eq=text.indexOf('=');
				if(eq>0)
					strings.put(text.substring(0,eq),text.substring(eq+1));
				line.setLength(0);
			} while(c!=-1);
			in.close();
		}
		catch(IOException ex){
		}
	}
	
	public static String getString(int id){
		return (String)strings.get(Integer.toString(id));
	}
	
	/**
	 * Reads the URL and save-as path that saveState wrote; both stay null when there are none.
	 */
	public static void initialize(){
		url=path=null;
		try{
			RecordStore store=RecordStore.openRecordStore("state",false);
			DataInputStream in=new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			url=in.readUTF();
			path=in.readUTF();
			store.closeRecordStore();
		}
		catch(Exception ex){
		}
	}
	
	/**
	 * Writes the form's URL and save-as fields, its first two items, into the record store.
	 */
	public static void saveState(Form form){
		try{
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			DataOutputStream out=new DataOutputStream(bytes);
			out.writeUTF(((TextField)form.get(0)).getString());
			out.writeUTF(((TextField)form.get(1)).getString());
			byte[] record=bytes.toByteArray();
			RecordStore store=RecordStore.openRecordStore("state",true);
			if(store.getNumRecords()==0)
				store.addRecord(record,0,record.length);
			else
				store.setRecord(1,record,0,record.length);
			store.closeRecordStore();
		}
		catch(Exception ex){
		}
	}
}

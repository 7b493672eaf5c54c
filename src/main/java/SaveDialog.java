import com.siemens.mp.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Picks the folder on the phone's disk that a save-as field points into.
 */
public final class SaveDialog implements CommandListener {
	private Navigator navigator;
	private Form returnForm;
	private TextField field;
	private boolean foldersOnly;
	private String directory;
	private ListModel model=new ListModel();
	private ItemList list=new ItemList("",List.IMPLICIT,model);
	private Command
		chooseCommand=new Command("Выбрать",Command.OK,1),
		backCommand=new Command("Назад",Command.BACK,2);
	
	public SaveDialog(Navigator nav, Form form){
		navigator=nav;
		returnForm=form;
		// Every row is listed, so ItemList adds no "more" row.
		model.showAll=true;
		list.addCommand(chooseCommand);
		list.addCommand(backCommand);
		list.setCommandListener(this);
	}
	
	/**
	 * The path up to and with its last '/': "a:/old/x.zip" gives "a:/old/".
	 */
	public static String directoryOf(String path){
		return path.substring(0,path.lastIndexOf('/')+1);
	}
	
	/**
	 * The part after the last '/': "http://host/d/f.bin" gives "f.bin".
	 */
	public static String fileNameOf(String path){
		return path.substring(path.lastIndexOf('/')+1);
	}
	
	/**
	 * Lists the folder of the field's path. With folders_only, plain files are left out.
	 */
	public final void show(TextField save_as,boolean folders_only){
		field=save_as;
		foldersOnly=folders_only;
		open(directoryOf(field.getString()));
		navigator.setCurrent(list);
	}
	
	private void open(String dir){
		directory=dir;
		String[] names=File.list(dir);
		if(names==null)
			names=new String[0];
		// Row 0 goes up a folder; a drive's root has none. Folders end with '/', and a null row
		// is not shown.
		String[] rows=new String[names.length+1];
		rows[0]=dir.indexOf('/')==dir.length()-1?null:"..";
		for(int i=0;i<names.length;++i)
			rows[i+1]=File.isDirectory(dir+names[i])?names[i]+"/":(foldersOnly?null:names[i]);
		model.items=new String[][]{rows};
		model.selected=new boolean[][]{new boolean[rows.length]};
		model.count=rows.length;
		list.setTitle(dir);
		list.refill();
	}
	
	public final void commandAction(Command c, Displayable d){
		String row=c==List.SELECT_COMMAND?list.getString(list.getSelectedIndex()):"";
		if(row.equals(".."))
			open(directoryOf(directory.substring(0,directory.length()-1)));
		else if(row.endsWith("/"))
			open(directory+row);
		else{
			if(c==chooseCommand)
				field.setString(directory+fileNameOf(field.getString()));
			else if(c==List.SELECT_COMMAND)
				field.setString(directory+row);
			navigator.setCurrent(returnForm);
		}
	}
}

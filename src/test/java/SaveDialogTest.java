/*
 * Checks the folder dialog on the stub disk and how ItemList fills itself from a ListModel. The
 * first test goes from a:/music/ up to the drive root, then down to deep/. There Выбрать swaps the
 * folder of the save-as path, and Назад leaves it as it was. The second test gives a model two
 * pages and checks the rows, the selections and the more row that refill shows.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class SaveDialogTest {
	static String rows(List list){
		String text="";
		for(int i=0;i<list.size();++i)
			text+=list.getString(i)+";";
		return text;
	}

	@Test
	public void dialogPicksAFolderOfTheDisk() throws Exception{
		Browser browser=Phone.start();
		new File(Phone.DISK,"music/deep").mkdirs();
		new File(Phone.DISK,"music/song.mp3").createNewFile();
		Form form=Browser.mainView.downloadScreen.urlForm;
		Phone.press(browser,"Загрузить");
		Phone.waitFor(browser,form);
		Phone.field(form,1).setString("a:/music/x.bin");
		Phone.press(browser,"Сохранить в ...");
		Phone.until("list shown",()->Phone.current(browser) instanceof ItemList);
		ItemList list=(ItemList)Phone.current(browser);
		// song.mp3 is left out, so the dialog was opened for folders only.
		assertEquals("..;deep/;",rows(list));
		Phone.select(browser,"..");
		// In "a:/" the only '/' is the last character, so row 0 is null and .. is not listed.
		assertEquals("a:/",list.getTitle());
		assertTrue(rows(list).contains("music/"));
		assertFalse(rows(list).contains(".."));
		Phone.select(browser,"music/");
		Phone.select(browser,"deep/");
		Phone.press(browser,"Выбрать");
		Phone.waitFor(browser,form);
		// Выбрать keeps x.bin from the field and puts the folder shown in front of it.
		assertEquals("a:/music/deep/x.bin",Phone.field(form,1).getString());
		Phone.press(browser,"Сохранить в ...");
		// Назад goes back to the form without writing the field.
		Phone.press(browser,"Назад");
		Phone.waitFor(browser,form);
		assertEquals("a:/music/deep/x.bin",Phone.field(form,1).getString());
	}

	@Test
	public void refillSkipsNullsSetsSelectionsAndAddsMoreRow() throws Exception{
		Phone.start();
		ListModel model=new ListModel();
		model.items=new String[][]{{"x"},{"a",null,"c"}};
		model.selected=new boolean[][]{{true},{false,false,true}};
		model.index=1;
		model.count=51;
		ItemList list=new ItemList("",Choice.MULTIPLE,model);
		list.refill();
		// Only items[index 1] is shown, its null row is dropped, and with count 51 the row Ещё...
		// follows. c takes list index 1, so that is where its selection lands.
		assertEquals("a;c;Ещё...;",rows(list));
		assertTrue(list.isSelected(1) && !list.isSelected(0));
		model.showAll=true;
		list.refill();
		// showAll removes the more row.
		assertEquals("a;c;",rows(list));
	}
}

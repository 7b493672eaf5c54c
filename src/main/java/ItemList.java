/*
 * A List screen filled from a ListModel: refill removes every entry, then appends the non-null
 * strings of the model's current index with their selection marks.
 */
import javax.microedition.lcdui.List;

public final class ItemList extends List {
	public ListModel model;
	
	public ItemList(String title, int listType, ListModel list_model) {
		super(title,listType);
		model=list_model;
	}
	
	public final void refill(){
		if(model==null || model.items==null)
			return;
		int i;
		// first delete items in list
		for (i=size()-1;i>=0;--i)
			delete(i);
		// then add the items
		int
			selections_len=model.selected[model.index].length,k;
		String str;
		for(k=0;k < selections_len;++k){
			if((str=model.items[model.index][k])!=null){
				i=append(str,null);
				if(model.showAll || model.selected[model.index][k])
					setSelectedIndex(i,model.selected[model.index][k]);
			}
		}
		// When not showing all and the model counts more than 50, a trailing entry marks that more
		// exist.
		if(!model.showAll && model.count>50)
			append(Resources.getString(104)+"...",null);
	}
}

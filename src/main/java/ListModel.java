/**
 * What an ItemList shows: the rows items[index] and their selections.
 */
public final class ListModel {
	public String[][] items;
	public boolean[][] selected;
	public int index, count;
	public boolean showAll;
}

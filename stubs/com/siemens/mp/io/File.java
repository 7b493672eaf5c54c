/*
 * Stand-in for the Siemens phone's file API, which no registry serves. It does real file work
 * in a folder of this machine: the system property siemens.disk names it ("disk" when unset),
 * and a drive path such as a:/dir/x.bin lands at dir/x.bin under it. The property
 * siemens.capacity sets the disk's size in bytes; without it the folder's real free space
 * counts.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File {
	private Vector handles=new Vector();

	private static java.io.File file(String path){
		String root=System.getProperty("siemens.disk");
		java.io.File disk=new java.io.File(root==null?"disk":root);
		disk.mkdirs();
		return new java.io.File(disk,path.substring(path.indexOf(':')+1));
	}

	private static long used(java.io.File dir){
		long size=0;
		java.io.File[] files=dir.listFiles();
		for(int i=0;files!=null && i<files.length;++i)
			size+=files[i].isDirectory()?used(files[i]):files[i].length();
		return size;
	}

	public static int exists(String path){
		return file(path).exists()?0:-1;
	}

	public static int delete(String path) throws IOException{
		if(!file(path).delete())
			throw new IOException("Не удалось удалить "+path);
		return 0;
	}

	public static boolean isDirectory(String path){
		return file(path).isDirectory();
	}

	public static String[] list(String path){
		return file(path).list();
	}

	public static int spaceAvailable(){
		String capacity=System.getProperty("siemens.capacity");
		java.io.File root=file("");
		if(capacity==null)
			return (int)Math.min(Integer.MAX_VALUE,root.getUsableSpace());
		return (int)(Long.parseLong(capacity)-used(root));
	}

	public int open(String path){
		try{
			handles.addElement(new RandomAccessFile(file(path),"rw"));
			return handles.size()-1;
		}
		catch(IOException ex){
			return -1;
		}
	}

	private RandomAccessFile get(int handle) throws IOException{
		Object f=handle>=0 && handle<handles.size()?handles.elementAt(handle):null;
		if(f==null)
			throw new IOException("Файл не открыт");
		return (RandomAccessFile)f;
	}

	public int length(int handle) throws IOException{
		return (int)get(handle).length();
	}

	public int seek(int handle,int position) throws IOException{
		get(handle).seek(position);
		return position;
	}

	public int write(int handle,byte[] data,int offset,int length) throws IOException{
		RandomAccessFile f=get(handle);
		if(spaceAvailable()<length)
			throw new IOException("Диск заполнен");
		f.write(data,offset,length);
		return length;
	}

	public int close(int handle) throws IOException{
		get(handle).close();
		handles.setElementAt(null,handle);
		return 0;
	}
}

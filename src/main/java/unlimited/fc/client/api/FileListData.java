/*
 * Keeps an ordered list of FileListDataItem entries in which directories are placed ahead of all
 * other items, with directoryCount marking where the directory block ends. Storage is a LinkedList
 * or, when asked for directly or through a system property, a DiskBackedList; if the disk list
 * cannot be made the constructor falls back to the LinkedList. The add, remove, set, clear,
 * removeAll and retainAll methods keep directoryCount in step, while lookups and iterators go
 * straight to the backing list. getDirectories and getFiles return live views split at
 * directoryCount, and the sort methods sort each view in place so the two blocks do not mix.
 */
package unlimited.fc.client.api;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.util.DiskBackedList;
import unlimited.core.util.ExceptionMessages;
import unlimited.core.util.NameComparator;

/*******************************************************************************
 * A list of data items, which can have either regular or disk based backing.
 *******************************************************************************/
public class  FileListData implements FileListDataItemConsumer, List<FileListDataItem>, Serializable{
   /**
    * Read once when the class loads: true only when the property is present and exactly "true"; an
    * absent property or any other value gives false.
    */
   private static final boolean diskBackedDefault = (System.getProperty("unlimited.fc.direct.disk_backed")==null)?false:System.getProperty("unlimited.fc.direct.disk_backed").equals("true");

   /** The items in this list */
   List<FileListDataItem> items = null;

   /** Whether the items are kept in a disk backed list, rather than just in memory storage */
   boolean diskBacked = diskBackedDefault;

   /** How many of the 0-x items are directories */
   int directoryCount = 0;

   /***************************************************************************
    * Create a file list data based on disk storage or not.
    *
    **************************************************************************/
   public FileListData(){
      // Takes the default from the system property, so plain construction picks disk backing only
      // when that property asks for it.
      this(diskBackedDefault);
   }

   /***************************************************************************
    * Create a file list data based on disk storage or not.
    *
    * @param diskBacked
    *           If true the items are kept in a disk backed list
    **************************************************************************/
   public FileListData(boolean diskBacked){
      super();
      this.diskBacked = diskBacked;

      if (diskBacked){
         // Creating a DiskBackedList can throw IOException; the catch logs it, prints a notice and
         // switches to a LinkedList.
         try{
            items = new DiskBackedList<FileListDataItem>();
         }catch (IOException e){
            Logger.getLogger(FileListData.class.getName()).log(Level.SEVERE, null, e);

            System.out.println("FileListData - could not create disk based list: "+ExceptionMessages.toMessage(e));
            System.out.println("FileListData - defaulting to LinkedList");
            items = new LinkedList<FileListDataItem>();
            // Reset so isDiskBased reports the storage actually in use and cleanup never casts the
            // LinkedList to DiskBackedList.
            this.diskBacked = false;
         }
      }else{
         items = new LinkedList<FileListDataItem>();
      }
   }

   @Override
   public FileListDataItem get(int index){
      return items.get(index);
   }

   @Override
   public void add(int index,FileListDataItem element){
      // A directory is inserted at index only when index is within the block or just past it,
      // otherwise it is appended to the block's end; a non-directory is pushed to at least
      // directoryCount. Example with directoryCount 3: a file added at index 1 lands at 3, and a
      // directory added at index 5 goes to 3 through add(element).
      if (element.isDirectory()){
         if (index <= directoryCount){
            items.add(index,element);
            directoryCount++;
         }else{
            add(element);
         }
      }else{
         items.add(Math.max(index,directoryCount),element);
      }
   }

   @Override
   public boolean addAll(int index,Collection<? extends FileListDataItem> c){
      // The index advances after each item so a run of same-kind items keeps its order, though
      // add(int, element) may still move each one; returns true even for an empty collection.
      for (FileListDataItem item : c){
         add(index++,item);
      }
      return true;
   }

   @Override
   public boolean add(FileListDataItem e){
      // A directory is inserted at directoryCount, the end of the directory block, and the
      // post-increment then moves the boundary; with two directories present a new one lands at
      // index 2 and the count becomes 3. Other items are appended at the very end.
      if (e.isDirectory()){
         items.add(directoryCount++,e);
         return true;
      }
      return items.add(e);
   }

   @Override
   public boolean addAll(Collection<? extends FileListDataItem> collection){
      for (FileListDataItem item : collection){
         add(item);
      }
      return true;
   }

   /***************************************************************************
    * Add each item of the array
    **************************************************************************/
   public void addItemsAsArray(FileListDataItem[] itemArray){
      // Each element goes through add(item), so directories from the array still end up ahead of
      // files.
      for (FileListDataItem item : itemArray){
         add(item);
      }
   }

   public List<FileListDataItem> getItems(){
      // Returns the backing list itself; inserts or removals made through it leave directoryCount
      // unchanged.
      return items;
   }

   @Override
   public FileListDataItem remove(int index){
      FileListDataItem removed = items.remove(index);
      // The count drops only for a directory, since directories occupy the indices below
      // directoryCount.
      if (removed.isDirectory()) directoryCount--;
      return removed;
   }

   public boolean remove(FileListDataItem item){
      // Matches by FileListDataItem.equals (name, real path and type) and removes only the first
      // match; type is part of that equality, so the removed item is a directory exactly when item
      // is.
      boolean removed = items.remove(item);
      if (removed && item.isDirectory()) directoryCount--;
      return removed;
   }

   @Override
   public void clear(){
      items.clear();
      // Reset together with the list so the boundary does not point past an empty list.
      directoryCount = 0;
   }

   @Override
   public boolean contains(Object o){
      return items.contains(o);
   }

   @Override
   public boolean containsAll(Collection<?> c){
      return items.containsAll(c);
   }

   @Override
   public boolean equals(Object o){
      return items.equals(o);
   }

   @Override
   public int hashCode(){
      return items.hashCode();
   }

   @Override
   public int indexOf(Object o){
      return items.indexOf(o);
   }

   @Override
   public boolean isEmpty(){
      return items.isEmpty();
   }

   @Override
   public int lastIndexOf(Object o){
      return items.lastIndexOf(o);
   }

   @Override
   public ListIterator<FileListDataItem> listIterator(){
      return items.listIterator();
   }

   @Override
   public ListIterator<FileListDataItem> listIterator(int index){
      return items.listIterator(index);
   }

   @Override
   public boolean remove(Object o){
      // FileListDataItem arguments go to the overload that adjusts directoryCount; anything else
      // goes to the backing list as is.
      return (o instanceof FileListDataItem) ? remove((FileListDataItem)o) : items.remove(o);
   }

   @Override
   public boolean removeAll(Collection<?> c){
      // Works on the blocks one at a time: directories first, then directoryCount is taken from
      // the shrunken view before getFiles is called, so the files view starts at the new boundary.
      // Calling getFiles before that update would start it too late by the number of directories
      // removed. Returns true if either block changed.
      List<FileListDataItem> directories = getDirectories();
      boolean removed = directories.removeAll(c);
      directoryCount = directories.size();
      return getFiles().removeAll(c) | removed;
   }

   @Override
   public boolean retainAll(Collection<?> c){
      // Same two-step order as removeAll, keeping only matching items in each block.
      List<FileListDataItem> directories = getDirectories();
      boolean removed = directories.retainAll(c);
      directoryCount = directories.size();
      return getFiles().retainAll(c) | removed;
   }

   @Override
   public FileListDataItem set(int index,FileListDataItem element){
      // Done as remove then add, so the new element is placed by the directory rule and may not
      // end up at index. Example: with directoryCount 2, set(0, file) removes the first directory
      // (count becomes 1) and inserts the file at max(0, 1) = 1.
      FileListDataItem old = remove(index);
      add(index,element);
      return old;
   }

   @Override
   public List<FileListDataItem> subList(int fromIndex,int toIndex){
      // A view on the backing list; changes made through it do not update directoryCount.
      return items.subList(fromIndex,toIndex);
   }

   @Override
   public Object[] toArray(){
      return items.toArray();
   }

   @Override
   public <T> T[] toArray(T[] a){
      return items.toArray(a);
   }

   /***************************************************************************
    * Remove all items with the passed name
    **************************************************************************/
   public boolean removeItemsWithName(String nameToMatch){
      boolean removed = false;
      // Uses remove(int) so directoryCount follows; the i-- re-checks the slot the next item
      // shifted into, so adjacent matches are all removed.
      for (int i = 0; i < items.size(); i++){
         if (items.get(i).getName().equals(nameToMatch)){
            remove(i);
            i--;
            removed = true;
         }
      }

      return removed;
   }

   @Override
   public int size(){
      return items.size();
   }

   @Override
   public Iterator<FileListDataItem> iterator(){
      return items.iterator();
   }

   @Override
   public String toString(){
      String ret = "";
      for (int i = 0; i < size(); i++){
         // One line per item, in list order, each ending with a newline.
         ret += items.get(i).toString()+"\n";
      }

      return ret;
   }

   public List<FileListDataItem> getDirectories(){
      // Live view of indices 0 to directoryCount - 1; sorting or removing through it changes this
      // list.
      return items.subList(0,directoryCount);
   }

   public List<FileListDataItem> getDirectoriesByDepth(){
      // Builds a new list of the directories ordered by name length, longest first, by inserting
      // each before the first already placed name that is not longer. Every item is scanned, not
      // just the directory block. For names a, bb, cc the result is cc, bb, a.
      List<FileListDataItem> dirs = new ArrayList<>();
      for (int i = 0; i < items.size(); i++){
         FileListDataItem iout = get(i);
         if (iout.isDirectory()){
            int j = 0;
            // Longest names first
            for (j = 0; j < dirs.size(); j++){
               FileListDataItem iin = dirs.get(j);
               // The >= test puts a new name ahead of existing names of equal length, so among
               // equal lengths the later item comes first.
               if (iout.getName().length() >= iin.getName().length()){
                  break;
               }
            }
            dirs.add(j,iout);
         }
      }
      return dirs;
   }

   public List<FileListDataItem> getFiles(){
      // Live view from directoryCount to the end, holding the non-directories.
      return items.subList(directoryCount,items.size());
   }

   /***************************************************************************
    * Clean up the disk backed storage of this list, if any
    **************************************************************************/
   public void cleanup(){
      // diskBacked is true only when the constructor actually built a DiskBackedList, which keeps
      // the cast below valid; an IOException from its cleanup is logged and not rethrown.
      if (diskBacked){
         try{
            ((DiskBackedList)items).cleanup();
         }catch (IOException e){
            Logger.getLogger(FileListData.class.getName()).log(Level.SEVERE,null,e);
         }
      }
   }

   /**
    * asc true orders by ascending modification time, false by descending.
    */
   public void sortDate(boolean asc){
      // Directories stay first: each part is sorted on its own
      Collections.sort(getDirectories(),new ModifiedComparator(asc));
      Collections.sort(getFiles(),new ModifiedComparator(asc));
   }

   public void sortSize(boolean asc){
      // Orders each block by getSize, smallest first when asc is true.
      Collections.sort(getDirectories(),new SizeComparator(asc));
      Collections.sort(getFiles(),new SizeComparator(asc));
   }

   public void sortName(boolean asc){
      // NameComparator from the core utilities is applied to each block separately.
      Collections.sort(getDirectories(),new NameComparator(asc));
      Collections.sort(getFiles(),new NameComparator(asc));
   }

   public boolean isDiskBased(){
      return diskBacked;
   }

   /**
    * Compares modification times and reverses the sign of the result when ascending is false;
    * equal times return 0, and since Collections.sort is stable such items keep their earlier
    * relative order.
    */
   class ModifiedComparator implements Comparator<FileListDataItem> {
      boolean ascending = true;

      public ModifiedComparator(boolean ascending){
         this.ascending = ascending;
      }

      @Override
      public int compare(FileListDataItem o1,FileListDataItem o2){
         if (ascending){
            if (o1.getModified()<o2.getModified()){
               return -1;
            }
            if (o1.getModified()>o2.getModified()){
               return 1;
            }
         }else{
            if (o1.getModified()>o2.getModified()){
               return -1;
            }
            if (o1.getModified()<o2.getModified()){
               return 1;
            }
         }
         return 0;
      }
      
      @Override
      public boolean equals(Object obj){
         return false;
      }

   }

   /**
    * Same scheme as ModifiedComparator, applied to item size.
    */
   class SizeComparator implements Comparator<FileListDataItem> {
      boolean ascending = true;

      public SizeComparator(boolean ascending){
         this.ascending = ascending;
      }

      @Override
      public int compare(FileListDataItem o1,FileListDataItem o2){
         if (ascending){
            if (o1.getSize()<o2.getSize()){
               return -1;
            }
            if (o1.getSize()>o2.getSize()){
               return 1;
            }
         }else{
            if (o1.getSize()>o2.getSize()){
               return -1;
            }
            if (o1.getSize()<o2.getSize()){
               return 1;
            }
         }
         return 0;
      }
      
      @Override
      public boolean equals(Object obj){
         return false;
      }

   }

   public boolean contains(FileListDataItem item){
      // Typed overload; matches by FileListDataItem.equals just like contains(Object).
      return items.contains(item);
   }

}

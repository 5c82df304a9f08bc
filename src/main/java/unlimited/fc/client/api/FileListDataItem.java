/*
 * Describes one entry of a file listing: name, numeric type, size, modification time, absolute
 * path and child count. Entries are built from a File, a Path, a FileSystemEvent or raw values;
 * the File and Path forms read the filesystem and record the absolute path. Equality and hashing
 * use only name, path and type, and natural order compares names, which is what FileListData
 * lookups and removals match on.
 */
package unlimited.fc.client.api;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unlimited.core.util.PathUtils;
import unlimited.core.util.events.FileSystemEvent;

public class FileListDataItem implements Serializable, Cloneable, Comparable<FileListDataItem> {
   private static final long serialVersionUID = 8136732370580095183L;
   // Constants
   public static int UNKNOWN = -1;
   public static int FILE = 0;
   public static int DIR = 1;
   public static int LINK = 2;
   public static int FCWEBLINK = 3;

   private String name;
   private int type;
   private long size;
   private long modified;
   private String realPath = "";
   private int childCount = 0;

   // Constructors
   public FileListDataItem(File file) {
      this(file.getName(),file.length(),file.lastModified(),typeOf(file));
      // setRealPath runs after this(...) has stored the type, because it checks isDirectory to
      // decide how to format the path.
      setRealPath(file.getAbsolutePath());
   }

   private static int typeOf(File file) {
      if (file.isDirectory())
         return DIR;

      if (file.isFile())
         return FILE;

      // A path that is neither a directory nor a regular file, such as one that does not exist,
      // becomes UNKNOWN.
      return UNKNOWN;
   }

   public FileListDataItem(Path file) throws IOException {
      // A root path has no file name, so the root's string is used as the name; Files.size and
      // getLastModifiedTime throw IOException if the path cannot be read.
      this(file.getFileName()!=null?file.getFileName().toString():file.getRoot().toString(),Files.size(file),Files.getLastModifiedTime(file).toMillis(),typeOf(file));
      setRealPath(file.toAbsolutePath().toString());
   }

   private static int typeOf(Path file) {
      if (Files.isDirectory(file))
         return DIR;

      if (Files.isRegularFile(file))
         return FILE;

      return UNKNOWN;
   }

   public FileListDataItem(FileSystemEvent se) {
      // The type comes only from a trailing slash on the event name, and realPath stays empty.
      this(se.getName(),se.getSize(),se.getModified(),se.getName().endsWith("/")?DIR:FILE);
   }

   public FileListDataItem(String name,long size,long modified,int type) {
      this.name = name;
      this.size = size;
      this.modified = modified;
      this.type = type;
   }

   private FileListDataItem(FileListDataItem source) {
      this(source.name,source.size,source.modified,source.type);
      // Copies realPath and childCount straight into the fields, skipping setRealPath so the
      // stored path is kept unchanged.
      realPath = source.realPath;
      childCount = source.childCount;
   }

   @Override
   public String toString() {
      return type + " " + name + " " + size + " " + modified;
   }

   public boolean isFile() {
      return type==FILE;
   }

   public boolean isDirectory() {
      return type==DIR;
   }

   public boolean isLink() {
      return type==LINK;
   }

   public boolean isFCWebLink() {
      return type==FCWEBLINK;
   }

   public String getName() {
      return name;
   }

   public synchronized void setName(String name) {
      this.name = name;
   }

   public int getType() {
      return type;
   }

   public long getSize() {
      return size;
   }

   public void setModified(long modified) {
      this.modified = modified;
   }

   public long getModified() {
      return modified;
   }

   public String getRealPath() {
      return realPath;
   }

   public Date getModifiedDate() {
      return new Date(modified);
   }

   public String getModifiedFormatted() {
      // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
      // threads; output uses the default locale's month abbreviations and a 24-hour clock.
      SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm",Locale.getDefault());
      return sdf.format(getModifiedDate());
   }

   public void setRealPath(String path) {
      // The conversion depends on the type at call time; a later setType does not revisit the
      // stored path.
      realPath = isDirectory()?PathUtils.toDirectoryPath(path):path;
   }

   public void setSize(long length) {
      size = length;
   }

   /**
    * Sync with equals.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Uses the same three fields as equals so equal items hash alike; size, modified time and
      // child count play no part.
      result = prime * result + ((name==null)?0:name.hashCode());
      result = prime * result + ((realPath==null)?0:realPath.hashCode());
      result = prime * result + type;
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this==obj)
         return true;
      if (obj==null)
         return false;
      if (getClass()!=obj.getClass())
         return false;
      FileListDataItem other = (FileListDataItem)obj;
      if (name==null){
         if (other.name!=null){
            return false;
         }
      }else if (!name.equals(other.name)){
         return false;
      }
      if (realPath==null){
         if (other.realPath!=null){
            return false;
         }
      }else if (!realPath.equals(other.realPath)){
         return false;
      }
      if (type!=other.type){
         return false;
      }
      return true;
   }

   /***************************************************************************
    * User path removed from realPath of this item
    **************************************************************************/
   public String getRelativePath(File cwdDir) {
      return getRelativePath(cwdDir.toPath());
   }

   public String getRelativePath(Path cwdDir) {
      // Example: real path /data/work/docs/a.txt with working directory /data/work becomes
      // /docs/a.txt after the prefix cut, then docs/a.txt once leading slashes are stripped. The
      // prefix test is a plain string match against the absolute form, done before backslashes are
      // turned into slashes.
      String path = getRealPath();

      // Starts with working dir?
      if (path.startsWith(cwdDir.toAbsolutePath().toString())){
         // Snip
         path = path.substring(cwdDir.toAbsolutePath().toString().length());
      }

      // Slashes
      path = path.replace('\\','/');

      // Strip leading
      while (path.startsWith("/")){
         path = path.substring(1);
      }

      // add slash
      if (isDirectory()){
         path += '/';
      }

      return path.trim();
   }

   @Override
   public FileListDataItem clone() throws CloneNotSupportedException {
      // Copies through the private constructor instead of Object.clone, so this body itself never
      // throws CloneNotSupportedException.
      return new FileListDataItem(this);
   }

   public int getChildCount() {
      return childCount;
   }

   public void setChildCount(int children) {
      childCount = children;
   }

   @Override
   public int compareTo(FileListDataItem other) {
      // Null ranks below this item (returns 1) and equal items give 0; otherwise names are
      // compared lexicographically, so two items with the same name but different paths also give
      // 0.
      if (other==null)
         return 1;

      // Equals?
      if (this==other || equals(other))
         return 0;

      // Name ascending
      return getName().compareTo(other.getName());
   }

   public void setType(int newType) {
      type = newType;
   }
}

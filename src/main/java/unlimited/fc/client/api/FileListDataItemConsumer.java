/*
 * Lets code that produces FileListDataItem objects hand them to any receiver through one add
 * method.
 */
package unlimited.fc.client.api;

/***************************************************************************
 * Accepts file list items.
 **************************************************************************/
public interface FileListDataItemConsumer {

   public boolean add(FileListDataItem element);

}

package unlimited.fc.client.api;

import java.nio.file.Path;

/***************************************************************************
 * What a client asks its user during a transfer: whether to resume or overwrite a file that is already there, and
 * what to do with a file once it is uploaded.
 **************************************************************************/
public interface FileCatalystClientCallbackHandler {

	/**
	 * Called with the path of a file once it has been uploaded, so the user can do any further
	 * work on it.
	 */
	public void customPostFileUploadProcessing(Path file);

	public int confirmResume(String filename);

	public int confirmOverwrite(String filename);

}

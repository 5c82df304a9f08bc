/*
 * Holds three sent-folder settings: the folder name, whether it is used, and how many days files
 * are kept. Equality covers all three, and the settings load from and save to Properties keys
 * prefixed with postTaskSentData.
 */
package unlimited.fc.client.api;

import java.util.Properties;

public class PostTaskSentData {
	public String sentFolder;
	public boolean isUseSent;
	public int numOfDaysToKeepFilesInSent;
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (isUseSent ? 1231 : 1237);
		result = prime * result + numOfDaysToKeepFilesInSent;
		result = prime * result + ((sentFolder == null) ? 0 : sentFolder
				.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PostTaskSentData other = (PostTaskSentData) obj;

		if (this.isUseSent != other.isUseSent)
			return false;
		if (this.numOfDaysToKeepFilesInSent != other.numOfDaysToKeepFilesInSent)
			return false;
		if (this.sentFolder == null) {
			if (other.sentFolder != null)
				return false;
		} else if (!this.sentFolder.equals(other.sentFolder))
			return false;

		return true;
	}

	public PostTaskSentData(String sentFolder,boolean isUseSent,int numOfDaysToKeepFilesInSent){
		this.sentFolder=sentFolder;
		this.isUseSent=isUseSent;
		this.numOfDaysToKeepFilesInSent=numOfDaysToKeepFilesInSent;
	}
	public PostTaskSentData(){
		this("Sent",false,0); // defaults: folder "Sent", sent folder not used, 0 days kept
	}
	public PostTaskSentData(PostTaskSentData ppd) {
		this(ppd.sentFolder,ppd.isUseSent,ppd.numOfDaysToKeepFilesInSent);
	}
	/**
	 * Starts from the defaults and overrides each field whose key is present; a missing key keeps
	 * its default. Boolean.parseBoolean turns any value other than a case-insensitive "true" into
	 * false. A non-numeric days value makes parseInt throw, so that field keeps 0 while the two
	 * fields read before it keep their loaded values.
	 */
	static public PostTaskSentData loadFromProperties(Properties properties){
		PostTaskSentData postTaskSentData=new PostTaskSentData();
		try{
			postTaskSentData.sentFolder=properties.getProperty("postTaskSentData.sentFolder", postTaskSentData.sentFolder);
			postTaskSentData.isUseSent=Boolean.parseBoolean(properties.getProperty("postTaskSentData.isUseSent", String.valueOf(postTaskSentData.isUseSent)));
			postTaskSentData.numOfDaysToKeepFilesInSent=Integer.parseInt(properties.getProperty("postTaskSentData.numOfDaysToKeepFilesInSent", String.valueOf(postTaskSentData.numOfDaysToKeepFilesInSent)));
		}catch(Exception x){
			//dont care
		}
		return postTaskSentData;
	}
	public void saveToProperties(Properties properties){
		try{
			// A null folder removes the key instead of storing it, because Properties rejects null
			// values; loading the result afterwards gives back the default "Sent".
			if(sentFolder!=null)
				properties.setProperty("postTaskSentData.sentFolder",sentFolder);
			else
				properties.remove("postTaskSentData.sentFolder");
			properties.setProperty("postTaskSentData.isUseSent", String.valueOf(isUseSent));
			properties.setProperty("postTaskSentData.numOfDaysToKeepFilesInSent", String.valueOf(numOfDaysToKeepFilesInSent));
		}catch(Exception x){
			//dont care
		}
	}

}

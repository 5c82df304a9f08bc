package unlimited.core.util.weblink;

/***************************************************************************
 * What a weblink is asked for with: its files, recipients and message.
 **************************************************************************/
public class WeblinkOptions {

}

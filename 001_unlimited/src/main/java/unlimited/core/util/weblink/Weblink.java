package unlimited.core.util.weblink;

/***************************************************************************
 * A link the server made to let others fetch files without an account.
 **************************************************************************/
public class Weblink {

}

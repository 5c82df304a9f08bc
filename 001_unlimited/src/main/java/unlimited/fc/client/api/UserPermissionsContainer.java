package unlimited.fc.client.api;

/***************************************************************************
 * What the logged-in user may do on the server.
 **************************************************************************/
public class UserPermissionsContainer {

}

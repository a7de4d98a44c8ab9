/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType UserPortraitUploadService.
 * upload keeps the picture of the multipart field imageFile as a resource under a new id, served by that id
 * afterwards like any other picture, as the user's portrait, and answers the id; "" for an invalid ticket
 * or no picture.
 */
package standin;

public class UserPortraitUploadServiceHandler {
	
	private final ServerState state;
	
	public UserPortraitUploadServiceHandler(ServerState state) {
		this.state = state;
	}
	
	public String upload(ServiceRequest request) {
		byte[] picture = request.file("imageFile");
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null || picture == null || picture.length == 0) {
			return "";
		}
		String pictureId = state.newId();
		state.resources.put(pictureId, picture);
		state.portraits.put(ticket.userId, pictureId);
		return pictureId;
	}
}

/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType UserDeviceService,
 * the devices' push tokens by uuid.
 */
package standin;

import com.tortetor.card360.data.DB.UserDevice;

public class UserDeviceServiceHandler {
	
	private final ServerState state;
	
	public UserDeviceServiceHandler(ServerState state) {
		this.state = state;
	}
	
	public String reportDeviceToken(ServiceRequest request) {
		String uuid = request.get("uuid");
		if (uuid == null || uuid.length() == 0) {
			return "-1";
		}
		state.device(uuid).setPushNotiToken(String.valueOf(request.get("pushNotiToken")));
		return "0";
	}
}

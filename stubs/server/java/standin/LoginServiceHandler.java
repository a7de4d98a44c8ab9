/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType LoginService.
 * Users are keyed on the part of loginId before '@' (login and registration use other domains); the
 * password is kept and compared exactly as the pages send it. A ticket is valid for the device (uuid)
 * it was issued to until ServerState.ticketLifeMillis has passed.
 * Codes: validLoginId "0" free, "-1" already used.
 */
package standin;

public class LoginServiceHandler {
	
	private final ServerState state;
	
	public LoginServiceHandler(ServerState state) {
		this.state = state;
	}
	
	public String validLoginId(ServiceRequest request) {
		return state.findUserByLoginId(request.get("loginId")) == null ? "0" : "-1";
	}
	
	public String logout(ServiceRequest request) {
		return state.tickets.remove(String.valueOf(request.get("authTicket"))) == null ? "-1" : "0";
	}
}

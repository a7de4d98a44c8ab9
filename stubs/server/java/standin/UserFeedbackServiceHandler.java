/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType UserFeedbackService.
 * A feedback mail is kept in ServerState.feedbacks (no mail leaves the machine): "0", or "-1" when the
 * opinion is empty or the reply address is no mail address.
 */
package standin;

public class UserFeedbackServiceHandler {
	
	private final ServerState state;
	
	public UserFeedbackServiceHandler(ServerState state) {
		this.state = state;
	}
	
	public String sendUserFeedbackMail(ServiceRequest request) {
		String opinion = String.valueOf(request.get("opinion")).trim();
		String email = String.valueOf(request.get("email")).trim();
		if (opinion.length() == 0 || !email.matches("[^@\\s]+@[^@\\s]+")) {
			return "-1";
		}
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		state.feedbacks.add(new String[] { ticket == null ? "" : ticket.userId, opinion, email });
		return "0";
	}
}

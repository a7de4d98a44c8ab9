/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType CloudDataSyncService.
 */
package standin;

public class CloudDataSyncServiceHandler {
	
	private final ServerState state;
	
	public CloudDataSyncServiceHandler(ServerState state) {
		this.state = state;
	}
	
	public String getCurrentServerTime(ServiceRequest request) {
		return String.valueOf(System.currentTimeMillis());
	}
}

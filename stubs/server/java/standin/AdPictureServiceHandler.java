/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType AdPictureService.
 */
package standin;

import com.tortetor.card360.data.DB.City;

public class AdPictureServiceHandler {
	
	private final ServerState state;
	
	public AdPictureServiceHandler(ServerState state) {
		this.state = state;
	}
	
	/** The code of the city named (with or without its trailing 市), or "" for a city the server does not know. */
	public String getCityCdByCityName(ServiceRequest request) {
		String name = String.valueOf(request.get("cityName")).trim().replaceFirst("市$", "");
		for (City city : state.cities) {
			if (city.getCityName().replaceFirst("市$", "").equals(name)) {
				return city.getCityCd();
			}
		}
		return "";
	}
}

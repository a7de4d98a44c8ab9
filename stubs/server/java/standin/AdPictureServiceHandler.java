/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType AdPictureService.
 */
package standin;

import com.tortetor.card360.data.DB.AdPicture;
import com.tortetor.card360.data.DB.City;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AdPictureServiceHandler {
	
	private final ServerState state;
	/** The ad banners, seeded from data/AdPicture.tsv; their pictures are data/res/<pictureId>. */
	private final List<AdPicture> ads;
	
	public AdPictureServiceHandler(ServerState state) throws IOException {
		this.state = state;
		ads = state.load(AdPicture.class);
	}
	
	/** The ads of adType for the city named, and those for every city (empty cityCd), by sortNum. */
	public String searchAdPictureByCityName(ServiceRequest request) {
		String cityCd = getCityCdByCityName(request);
		List<AdPicture> found = new ArrayList<AdPicture>();
		for (AdPicture ad : ads) {
			if (String.valueOf(ad.getAdType()).equals(request.get("adType"))
					&& (ad.getCityCd().length() == 0 || ad.getCityCd().equals(cityCd))) {
				found.add(ad);
			}
		}
		found.sort(Comparator.comparingInt(AdPicture::getSortNum));
		return Xml.list("List", found);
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

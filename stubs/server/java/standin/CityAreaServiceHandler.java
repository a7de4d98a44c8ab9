/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType CityAreaService, the cities
 * (ServerState.cities) and their districts (data/Area.tsv) as option lists.
 */
package standin;

import com.tortetor.card360.data.DB.Area;
import com.tortetor.card360.data.DB.City;
import com.tortetor.card360.data.View.OptionData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CityAreaServiceHandler {
	
	private final ServerState state;
	private final List<Area> areas;
	
	public CityAreaServiceHandler(ServerState state) throws IOException {
		this.state = state;
		areas = state.load(Area.class);
	}
	
	/** The cities, by sortNum, as <List><OptionData><value>cityCd</value><name>…</name>…</List>. */
	public String searchCity(ServiceRequest request) {
		List<City> cities = new ArrayList<City>(state.cities);
		cities.sort(Comparator.comparingInt(City::getSortNum));
		List<OptionData> options = new ArrayList<OptionData>();
		for (City city : cities) {
			OptionData option = new OptionData();
			option.setValue(city.getCityCd());
			option.setName(city.getCityName());
			options.add(option);
		}
		return Xml.list("List", options);
	}
	
	/** The districts of the city, by sortNum, as <List><OptionData><value>areaCd</value><name>…</name>…</List>. */
	public String searchBaiduAreaByCity(ServiceRequest request) {
		List<Area> found = new ArrayList<Area>();
		for (Area area : areas) {
			if (area.getCityCd().equals(request.get("cityCd"))) {
				found.add(area);
			}
		}
		found.sort(Comparator.comparingInt(Area::getSortNum));
		List<OptionData> options = new ArrayList<OptionData>();
		for (Area area : found) {
			OptionData option = new OptionData();
			option.setValue(area.getAreaCd());
			option.setName(area.getAreaName());
			options.add(option);
		}
		return Xml.list("List", options);
	}
}

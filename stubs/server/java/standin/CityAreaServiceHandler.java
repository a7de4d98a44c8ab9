/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType CityAreaService, the
 * cities of data/City.tsv and their districts (data/Area.tsv) as option lists.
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
	
	/** The cities as <OptionData> (value cityCd, name cityName), by sortNum. */
	public String searchCity(ServiceRequest request) {
		List<City> cities = new ArrayList<City>(state.cities);
		cities.sort(Comparator.comparingInt(City::getSortNum));
		List<OptionData> options = new ArrayList<OptionData>();
		for (City city : cities) {
			options.add(option(city.getCityCd(), city.getCityName()));
		}
		return Xml.list("List", options);
	}
	
	/** The districts of the city cityCd as <OptionData> (value areaCd, name areaName), by sortNum. */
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
			options.add(option(area.getAreaCd(), area.getAreaName()));
		}
		return Xml.list("List", options);
	}
	
	private static OptionData option(String value, String name) {
		OptionData option = new OptionData();
		option.setValue(value);
		option.setName(name);
		return option;
	}
}

/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType BaseDataSyncService.
 */
package standin;

import com.tortetor.card360.data.DB.BusinessBaseInfo;

public class BaseDataSyncServiceHandler {
	
	private final ServerState state;
	
	public BaseDataSyncServiceHandler(ServerState state) {
		this.state = state;
	}
	
	/** The base data bundle: the newest BusinessBaseInfo as <businessBaseInfo>. */
	public String downloadBaseData(ServiceRequest request) {
		StringBuilder bundle = new StringBuilder("<BaseDataBundle>");
		BusinessBaseInfo newest = null;
		for (BusinessBaseInfo info : state.businessBaseInfos) {
			if (newest == null || info.getUpdateTime() > newest.getUpdateTime()) {
				newest = info;
			}
		}
		if (newest != null) {
			bundle.append(Xml.bean("businessBaseInfo", newest));
		}
		return bundle.append("</BaseDataBundle>").toString();
	}
}

/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType AppShortcutService.
 * The shortcut settings are seeded from data/AppShortcutSetting.tsv; their icons are data/res/<icon>.
 */
package standin;

import com.tortetor.card360.data.DB.AppShortcutSetting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AppShortcutServiceHandler {
	
	private final List<AppShortcutSetting> settings;
	
	public AppShortcutServiceHandler(ServerState state) throws IOException {
		settings = state.load(AppShortcutSetting.class);
	}
	
	/** The active shortcut settings, by sortNum. */
	public String findAppShortcutSettingList(ServiceRequest request) {
		List<AppShortcutSetting> active = new ArrayList<AppShortcutSetting>();
		for (AppShortcutSetting setting : settings) {
			if (setting.getActiveFlg() == 1) {
				active.add(setting);
			}
		}
		active.sort(Comparator.comparingInt(AppShortcutSetting::getSortNum));
		return Xml.list("List", active);
	}
}

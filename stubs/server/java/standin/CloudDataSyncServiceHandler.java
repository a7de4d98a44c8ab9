/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType CloudDataSyncService.
 * syncUpdate takes the client's request zip (data/request.xml: lastSyncTime, differTimeFromServerTime,
 * dataTable and the device's SyncCmd list; res/<resId> files), stores the commands per user and table with
 * the server time and the device they came from, and answers a zip (data/response.xml with <cmdList>, res/
 * with the files those commands name) of the commands that the user's other devices sent for that table
 * since the client's last sync. An invalid ticket or a request without its zip answers 404 (failure).
 */
package standin;

import com.tortetor.card360.data.DB.SyncCmd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CloudDataSyncServiceHandler {
	
	private final ServerState state;
	
	public CloudDataSyncServiceHandler(ServerState state) {
		this.state = state;
	}
	
	public String getCurrentServerTime(ServiceRequest request) {
		return String.valueOf(System.currentTimeMillis());
	}
	
	public byte[] syncUpdate(ServiceRequest request) throws IOException {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		byte[] upload = request.file("file");
		if (ticket == null || upload == null) {
			return null;
		}
		String requestXml = null;
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				String name = entry.getName().replace('\\', '/');
				if (name.endsWith("data/request.xml")) {
					requestXml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				} else if (!entry.isDirectory() && name.contains("res/")) {
					files.put(name.substring(name.lastIndexOf('/') + 1), zip.readAllBytes());
				}
			}
		}
		if (requestXml == null) {
			return null;
		}
		String dataTable = Xml.text(requestXml, "dataTable");
		long lastSyncServerTime = Long.parseLong(Xml.text(requestXml, "lastSyncTime").trim())
				+ Long.parseLong(Xml.text(requestXml, "differTimeFromServerTime").trim());
		List<SyncCmd> answer = new ArrayList<SyncCmd>();
		for (ServerState.StoredCmd stored : state.syncCmds) {
			if (stored.userId.equals(ticket.userId) && stored.cmd.getDataTable().equals(dataTable)
					&& !stored.uuid.equals(ticket.uuid) && stored.serverTime > lastSyncServerTime) {
				answer.add(stored.cmd);
			}
		}
		long now = System.currentTimeMillis();
		for (SyncCmd cmd : Xml.<SyncCmd>readList(Xml.element(requestXml, "cmdList"))) {
			state.syncCmds.add(new ServerState.StoredCmd(cmd, ticket.userId, ticket.uuid, now));
		}
		state.resources.putAll(files);
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("data/response.xml"));
			zip.write(("<SyncUpdateResponse>" + Xml.list("cmdList", answer) + "</SyncUpdateResponse>").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("res/"));
			Set<String> resIds = new LinkedHashSet<String>();
			for (SyncCmd cmd : answer) {
				for (String resId : String.valueOf(cmd.getResId()).split(",")) {
					if (state.resources.containsKey(resId)) {
						resIds.add(resId);
					}
				}
			}
			for (String resId : resIds) {
				zip.putNextEntry(new ZipEntry("res/" + resId));
				zip.write(state.resources.get(resId));
			}
		}
		return bytes.toByteArray();
	}
}

/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType InformationService, the items
 * of the news tab, seeded from data/Information.tsv (our own made-up news). An item's page is sent as a zip
 * that holds information.htm at its root, made from the item's own data.
 */
package standin;

import com.tortetor.card360.data.View.InformationData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class InformationServiceHandler {
	
	/** A news item as the server keeps and lists it; content is the body of its page (HTML). */
	public static class Information {
		private String infoId;
		private String infoType;
		private String title;
		private String publishDate;
		private String pictureId;
		private String content;
		
		public String getInfoId() {
			return infoId;
		}
		
		public void setInfoId(String infoId) {
			this.infoId = infoId;
		}
		
		public String getInfoType() {
			return infoType;
		}
		
		public void setInfoType(String infoType) {
			this.infoType = infoType;
		}
		
		public String getTitle() {
			return title;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}
		
		public String getPublishDate() {
			return publishDate;
		}
		
		public void setPublishDate(String publishDate) {
			this.publishDate = publishDate;
		}
		
		public String getPictureId() {
			return pictureId;
		}
		
		public void setPictureId(String pictureId) {
			this.pictureId = pictureId;
		}
		
		public String getContent() {
			return content;
		}
		
		public void setContent(String content) {
			this.content = content;
		}
	}
	
	/** The news, newest first. */
	private final List<Information> informations;
	
	public InformationServiceHandler(ServerState state) throws IOException {
		informations = state.load(Information.class);
	}
	
	/**
	 * The items of infoType (every type when it is empty) whose title holds searchValue, newest first:
	 * pageSize of them from beginIndex.
	 */
	public String searchInformations(ServiceRequest request) {
		String infoType = String.valueOf(request.get("infoType"));
		String searchValue = String.valueOf(request.get("searchValue")).trim();
		List<Information> found = new ArrayList<Information>();
		for (Information item : informations) {
			if ((infoType.length() == 0 || item.getInfoType().equals(infoType)) && item.getTitle().contains(searchValue)) {
				found.add(item);
			}
		}
		int begin = Math.min(Integer.parseInt(request.get("beginIndex")), found.size());
		int end = Math.min(begin + Integer.parseInt(request.get("pageSize")), found.size());
		return Xml.list("List", found.subList(begin, end));
	}
	
	/** The item's title and picture, or "" for an unknown item. */
	public String searchInformationDetail(ServiceRequest request) {
		Information item = find(request.get("infoId"));
		if (item == null) {
			return "";
		}
		InformationData data = new InformationData();
		data.setTitle(item.getTitle());
		data.setPictureId(item.getPictureId());
		return Xml.bean(null, data);
	}
	
	/** The item's page as a zip holding information.htm, or null (404) for an unknown item. */
	public byte[] downloadFile(ServiceRequest request) throws IOException {
		Information item = find(request.get("infoId"));
		if (item == null) {
			return null;
		}
		String page = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + item.getTitle() + "</title>\n</head>\n<body>\n<h3>"
				+ item.getTitle() + "</h3>\n<p>" + item.getPublishDate() + "</p>\n" + item.getContent() + "\n</body>\n</html>\n";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("information.htm"));
			zip.write(page.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}
	
	private Information find(String infoId) {
		for (Information item : informations) {
			if (item.getInfoId().equals(infoId)) {
				return item;
			}
		}
		return null;
	}
}

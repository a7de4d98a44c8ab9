/*
 * Holds a title and a picture id.
 */
package com.tortetor.card360.data.View;

/**
 * An information page's title and picture.
 */
public class InformationData {
	private String title;
	/**
	 * pictureId starts as the empty string, while title starts null.
	 */
	private String pictureId = "";

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPictureId() {
		return pictureId;
	}

	public void setPictureId(String pictureId) {
		this.pictureId = pictureId;
	}
}

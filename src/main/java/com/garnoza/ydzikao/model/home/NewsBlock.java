package com.garnoza.ydzikao.model.home;

import java.io.Serializable;

/**
 * A news item; type 0 or 1 picks the list icon, content is HTML.
 */
public class NewsBlock implements Serializable {

	private int id;
	private int type;
	private String title;
	private String content;

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

}

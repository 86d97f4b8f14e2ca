/*
 * Response wrapper that adds one NewsBlock to the shared Result fields.
 */
package com.garnoza.ydzikao.model.home;

import com.garnoza.ydzikao.model.Result;

public class NewsConResult extends Result {

	private NewsBlock data;

	public NewsBlock getData() {
		return data;
	}

	public void setData(NewsBlock data) {
		this.data = data;
	}
}

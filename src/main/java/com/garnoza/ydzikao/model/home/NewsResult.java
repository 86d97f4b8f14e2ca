/*
 * Response wrapper that adds a list of NewsBlock items to the shared Result fields; getData
 * returns null until a list is set.
 */
package com.garnoza.ydzikao.model.home;

import com.garnoza.ydzikao.model.Result;

import java.util.ArrayList;

public class NewsResult extends Result {

	/**
	 * Fixed serial version for Java serialization of this result.
	 */
	private static final long serialVersionUID = -4533886374583822656L;
	private ArrayList<NewsBlock> data;

	public ArrayList<NewsBlock> getData() {
		return data;
	}

	public void setData(ArrayList<NewsBlock> data) {
		this.data = data;
	}

}

/*
 * The Result envelope whose data is a list of comments, each with its own replies. data is null
 * until set.
 */
package com.garnoza.ydzikao.model.home;

import com.garnoza.ydzikao.model.Result;

import java.util.ArrayList;

public class CommentResult extends Result {

	private ArrayList<Comment> data;

	public ArrayList<Comment> getData() {
		return data;
	}

	public void setData(ArrayList<Comment> data) {
		this.data = data;
	}

}

/*
 * The Result envelope plus a list of replies in data. data stays null until it is set.
 */
package com.garnoza.ydzikao.model.home;

import com.garnoza.ydzikao.model.Result;

import java.util.ArrayList;

public class CommentReplyResult extends Result {

	private ArrayList<CommentReply> data;

	public ArrayList<CommentReply> getData() {
		return data;
	}

	public void setData(ArrayList<CommentReply> data) {
		this.data = data;
	}

}

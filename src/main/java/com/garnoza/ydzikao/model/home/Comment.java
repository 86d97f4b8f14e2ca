package com.garnoza.ydzikao.model.home;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A comment on a question paper with its replies; the screens show time without its last two
 * characters.
 */
public class Comment implements Serializable {

	private int id;
	private String rUserNickName;
	private String rUserHead;
	private String time;
	private String content;
	private ArrayList<CommentReply> commentList;

	public int getId() {
		return id;
	}

	public String getrUserNickName() {
		return rUserNickName;
	}

	public String getrUserHead() {
		return rUserHead;
	}

	public String getTime() {
		return time;
	}

	public String getContent() {
		return content;
	}

	public ArrayList<CommentReply> getCommentList() {
		if (commentList == null)
			commentList = new ArrayList<>();
		return commentList;
	}

	/** Answer of /userInfo/commitComment: the stored comment. */
	public static class Result extends com.garnoza.ydzikao.model.Result {
		public Comment data;
	}

}

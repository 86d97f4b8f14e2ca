/*
 * A single reply under a Comment, exposed through getters only. The nested Result carries one
 * stored reply in its public data field.
 */
package com.garnoza.ydzikao.model.home;

import java.io.Serializable;

public class CommentReply implements Serializable {

	private int id;
	private String rUserNickName;
	private String rUserHead;
	private String time;
	private String content;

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

	/** Answer of /userInfo/commitCommentS: the stored reply. */
	public static class Result extends com.garnoza.ydzikao.model.Result {
		public CommentReply data;
	}

}

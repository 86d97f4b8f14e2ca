package com.garnoza.ydzikao.model.teacher;

import com.garnoza.ydzikao.model.Result;

import java.io.Serializable;

/**
 * A registered teacher; auditStatus 0 under review, 1 passed, 2 not passed (no video list).
 */
public class Teacher implements Serializable {

	private int id;
	private String name;
	private String nickName;
	private int auditStatus;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNickName() {
		return nickName;
	}

	public int getAuditStatus() {
		return auditStatus;
	}

	/** Answer of /teacher/getTeacherInfo. */
	public static class TeacherResult extends Result {

		private Teacher data;

		public Teacher getData() {
			return data;
		}
	}

}

package com.garnoza.ydzikao.model.emphasis;

import java.io.Serializable;

/**
 * A course key point. chargeType 0 is free; listenName names the audio file (empty or "null"
 * when there is none); content is a JSON array of QP_ConItem.
 */
public class CourseEmphasis implements Serializable {

	private int id;
	private String title;
	private int chargeType;
	private String listenName;
	private String content;
	private String courseNo;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getChargeType() {
		return chargeType;
	}

	public String getListenName() {
		return listenName;
	}

	public String getContent() {
		return content;
	}

	public String getCourseNo() {
		return courseNo;
	}

}

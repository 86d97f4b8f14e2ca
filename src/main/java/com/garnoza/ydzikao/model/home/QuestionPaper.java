package com.garnoza.ydzikao.model.home;

import java.io.Serializable;

/**
 * A question paper. type: 0 and 3 text, 1 JSON items, 2 video. content and contentCharge are HTML
 * or a JSON array of QP_ConItem; contentCharge only comes from questionPaperContentCharge.
 * contentChargeType: 0 free, 1 paid answers, 2 paid extra content.
 */
public class QuestionPaper implements Serializable {

	private int id;
	private int type;
	private String title;
	private String courseNo;
	private String courseName;
	private String content;
	private String contentCharge;
	private int contentChargeType;
	private boolean collect;

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getCourseNo() {
		return courseNo;
	}

	public String getCourseName() {
		return courseName;
	}

	public String getContent() {
		return content;
	}

	public String getContentCharge() {
		return contentCharge;
	}

	public int getContentChargeType() {
		return contentChargeType;
	}

	public boolean isCollect() {
		return collect;
	}

	public void setCollect(boolean collect) {
		this.collect = collect;
	}

}

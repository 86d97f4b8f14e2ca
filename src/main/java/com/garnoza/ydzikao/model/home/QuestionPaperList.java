/*
 * Response wrapper that adds a list of QuestionPaper items and a hasCourseEmphasis flag to the
 * shared Result fields; the list stays null and the flag false until set.
 */
package com.garnoza.ydzikao.model.home;

import com.garnoza.ydzikao.model.Result;

import java.util.ArrayList;

public class QuestionPaperList extends Result {

	/**
	 * Plain primitive, so it reads false whenever a reply leaves it out.
	 */
	private boolean hasCourseEmphasis;

	public boolean isHasCourseEmphasis() {
		return hasCourseEmphasis;
	}

	public void setHasCourseEmphasis(boolean hasCourseEmphasis) {
		this.hasCourseEmphasis = hasCourseEmphasis;
	}

	private ArrayList<QuestionPaper> data;

	public ArrayList<QuestionPaper> getData() {
		return data;
	}

	public void setData(ArrayList<QuestionPaper> data) {
		this.data = data;
	}

}

/*
 * Response wrapper that adds one QuestionPaper to the shared Result fields.
 */
package com.garnoza.ydzikao.model.home;

import com.garnoza.ydzikao.model.Result;

public class QuestionPaperConResult extends Result {

	private QuestionPaper data;

	public QuestionPaper getData() {
		return data;
	}

	public void setData(QuestionPaper data) {
		this.data = data;
	}

}

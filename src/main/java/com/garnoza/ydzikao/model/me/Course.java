package com.garnoza.ydzikao.model.me;

import java.io.Serializable;

/**
 * A course: no and name come from the server; checked, firstPinyin and showTitle are set by the
 * course lists.
 */
public class Course implements Serializable {

	private String no;
	private String name;
	private boolean checked;
	private String firstPinyin;
	private boolean showTitle;

	public String getNo() {
		return no;
	}

	public String getName() {
		return name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getFirstPinyin() {
		return firstPinyin;
	}

	public void setFirstPinyin(String firstPinyin) {
		this.firstPinyin = firstPinyin;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

}

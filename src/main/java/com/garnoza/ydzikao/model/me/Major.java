/*
 * Serializable holder for a major: code and name have only getters, so firstPinyin and showTitle
 * are the only fields that can be changed after deserialization.
 */
package com.garnoza.ydzikao.model.me;

import java.io.Serializable;

/**
 * A major; firstPinyin and showTitle are set by the major list.
 */
public class Major implements Serializable {

	private String code;
	private String name;
	private String firstPinyin;
	private boolean showTitle;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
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

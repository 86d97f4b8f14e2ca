/*
 * Server answer carrying the province list; getData substitutes and keeps an empty list when the
 * answer has none, so callers can loop over it without a null check.
 */
package com.garnoza.ydzikao.model.me;

import com.garnoza.ydzikao.model.Result;

import java.io.Serializable;
import java.util.ArrayList;

public class Province extends Result {

	private ArrayList<Item> data;

	public ArrayList<Item> getData() {
		if (data == null)
			data = new ArrayList<>();
		return data;
	}

	/** A province; ids below 5 are listed under ☆. */
	public static class Item implements Serializable {

		private int id;
		private String name;
		/**
		 * firstPinyin and showTitle are the only fields with setters; id and name have no setter
		 * and keep what the answer carried.
		 */
		private String firstPinyin;
		private boolean showTitle;

		public int getId() {
			return id;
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

}

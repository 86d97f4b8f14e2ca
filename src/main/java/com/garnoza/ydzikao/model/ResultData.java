/*
 * A Result envelope that carries one payload of type T in data.
 */
package com.garnoza.ydzikao.model;

public class ResultData<T> extends Result {

	private T data;

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

}

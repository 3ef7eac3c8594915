/*
 * Holds one server reply as strings. Each field starts as an empty string, so a getter returns ""
 * rather than null unless something assigns the field. Every field has a getter, and there are no
 * setters.
 */
package com.valdanex.EHealthpay.network.model;

public class ApiResponse {
	private String approval = "";
	private String status_code = "";
	private String msg = "";
	private String uid = "";
	private String hasVerified = "";
	private String method = "";
	private String code = "";
	private String order = "";
	private String grant_creditcard = "";
	private String un_read = "";
	private String extra = "";

	public String getHasVerified() {
		return hasVerified;
	}

	public String getMethod() {
		return method;
	}

	public String getCode() {
		return code;
	}

	public String getOrder() {
		return order;
	}

	public String getGrant_creditcard() {
		return grant_creditcard;
	}

	public String getUn_read() {
		return un_read;
	}

	public String getMsg() {
		return msg;
	}

	public String getApproval() {
		return approval;
	}

	public String getStatus_code() {
		return status_code;
	}

	public String getUid() {
		return uid;
	}

	public String getExtra() {
		return extra;
	}

	@Override
	public String toString() {
		// Only approval, status_code, msg and uid appear in this text, so the other seven fields
		// must be read through their getters.
		return "ApiResponse{" +
				"approval='" + approval + '\'' +
				", status_code='" + status_code + '\'' +
				", msg='" + msg + '\'' +
				", uid='" + uid + '\'' +
				'}';
	}
}

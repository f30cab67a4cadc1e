/*
 * A read-only record of one request's submitted details and its review result. There are no
 * setters, so the private fields can be set only by reflection, which a mapper such as Gson does
 * by exact, case-sensitive field name.
 */
package com.weldebex.community.serverModel;

/**
 * A real-name authentication request. STATE: 0 pending, 1 approved, other values rejected (see RejectiveReason).
 */
public class AuthenticationInfo {
	private int VerifiedId;
	private String RealName;
	private String Mobile;
	private String IdCard;
	private String Address;
	private int STATE;
	private String RejectiveReason;

	public int getVerifiedId() {
		return VerifiedId;
	}

	public String getRealName() {
		return RealName;
	}

	public String getMobile() {
		return Mobile;
	}

	public String getIdCard() {
		return IdCard;
	}

	public String getAddress() {
		return Address;
	}

	public int getSTATE() {
		return STATE;
	}

	public String getRejectiveReason() {
		return RejectiveReason;
	}
}

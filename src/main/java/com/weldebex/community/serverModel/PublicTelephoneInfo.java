/*
 * Read-only phone-directory entry with an int id and string details, filled by reflection because
 * it has no setters.
 */
package com.weldebex.community.serverModel;

/**
 * A public phone number; State "1" is approved, "0" pending.
 */
public class PublicTelephoneInfo {
	private int PhoneId;
	private String PhoneName;
	private String ContactName;
	private String PhoneNumber;
	private String Address;
	private String Note;
	/**
	 * Compare as strings with "1" or "0". Any other value is neither approved nor pending by that
	 * rule.
	 */
	private String State;

	public int getPhoneId() {
		return PhoneId;
	}

	public String getPhoneName() {
		return PhoneName;
	}

	public String getContactName() {
		return ContactName;
	}

	public String getPhoneNumber() {
		return PhoneNumber;
	}

	public String getAddress() {
		return Address;
	}

	public String getNote() {
		return Note;
	}

	public String getState() {
		return State;
	}
}

/*
 * Holds one user's account and profile record. Every value is a String except the int Id. Each
 * field is public and also has a plain getter and setter, so callers may read or write a field
 * directly or through its accessor and reach the same storage. No accessor checks, converts or
 * copies its value.
 */
package com.weldebex.community.entity;

public class LoginInfo {

	/**
	 * The field names begin with a capital letter, and the accessor names follow them, for example
	 * getQQEmail and setIsVerified.
	 */
	public int Id;
	public String Name;
	public String PassWord;
	public String RealName;
	public String GenderName;
	/**
	 * The birthday is kept as text, and no setter checks or parses it, so any format is stored as
	 * given.
	 */
	public String Birthday;
	public String MobileNumber;
	public String Email;
	public String QQEmail;
	public String SinaAccount;
	public String Nickname;
	/**
	 * State and IsVerified are free-form strings, not enums or booleans, so callers must agree on
	 * the values they compare against.
	 */
	public String State;
	public String IsVerified;
	public String RejectiveReason;
	public String UserIcon;
	public String AuthCode;

	public int getId() {
		return Id;
	}

	public String getName() {
		return Name;
	}

	public String getPassWord() {
		return PassWord;
	}

	public String getRealName() {
		return RealName;
	}

	public String getGenderName() {
		return GenderName;
	}

	public String getBirthday() {
		return Birthday;
	}

	public String getMobileNumber() {
		return MobileNumber;
	}

	public String getEmail() {
		return Email;
	}

	public String getQQEmail() {
		return QQEmail;
	}

	public String getSinaAccount() {
		return SinaAccount;
	}

	public String getNickname() {
		return Nickname;
	}

	public String getState() {
		return State;
	}

	public String getIsVerified() {
		return IsVerified;
	}

	public String getRejectiveReason() {
		return RejectiveReason;
	}

	public String getUserIcon() {
		return UserIcon;
	}

	public String getAuthCode() {
		return AuthCode;
	}

	public void setId(int id) {
		Id = id;
	}

	public void setName(String name) {
		Name = name;
	}

	public void setPassWord(String passWord) {
		PassWord = passWord;
	}

	public void setRealName(String realName) {
		RealName = realName;
	}

	public void setGenderName(String genderName) {
		GenderName = genderName;
	}

	public void setBirthday(String birthday) {
		Birthday = birthday;
	}

	public void setMobileNumber(String mobileNumber) {
		MobileNumber = mobileNumber;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public void setQQEmail(String qQEmail) {
		QQEmail = qQEmail;
	}

	public void setSinaAccount(String sinaAccount) {
		SinaAccount = sinaAccount;
	}

	public void setNickname(String nickname) {
		Nickname = nickname;
	}

	public void setState(String state) {
		State = state;
	}

	public void setIsVerified(String isVerified) {
		IsVerified = isVerified;
	}

	public void setRejectiveReason(String rejectiveReason) {
		RejectiveReason = rejectiveReason;
	}

	public void setUserIcon(String userIcon) {
		UserIcon = userIcon;
	}

	public void setAuthCode(String authCode) {
		AuthCode = authCode;
	}

}

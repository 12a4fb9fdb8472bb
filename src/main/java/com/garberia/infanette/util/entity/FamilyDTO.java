/*
 * Plain holder for one family record, with bean-style accessors named after the snake_case fields
 * and a toString that lists every field for logs. The dates are kept as text, and nothing here
 * parses or checks them.
 */
package com.garberia.infanette.util.entity;

/**
 * The baby's profile (one row of the FamilyInfo table). gender: 1 boy, 0 girl.
 */
public class FamilyDTO {

	/**
	 * Ids read 0 until set, so an unset id looks the same as id 0.
	 */
	private int family_id;
	private int member_id;
	private String name;
	private String avatar;
	/**
	 * A new object reads 0 here, the girl value, until gender is set.
	 */
	private int gender;
	private String birthday;
	/**
	 * Stored as received; nothing here checks its format.
	 */
	private String expiration_date;

	public int getFamily_id() {
		return family_id;
	}

	public void setFamily_id(int family_id) {
		this.family_id = family_id;
	}

	public int getMember_id() {
		return member_id;
	}

	public void setMember_id(int member_id) {
		this.member_id = member_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getExpiration_date() {
		return expiration_date;
	}

	public void setExpiration_date(String expiration_date) {
		this.expiration_date = expiration_date;
	}

	@Override
	public String toString() {
		return "FamilyDTO{family_id=" + family_id + ", member_id=" + member_id + ", name=" + name
				+ ", avatar=" + avatar + ", gender=" + gender + ", birthday=" + birthday
				+ ", expiration_date=" + expiration_date + "}";
	}
}

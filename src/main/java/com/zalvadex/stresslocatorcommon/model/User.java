/*
 * Holds one user's profile with defaults for a user not yet filled in: an empty name and email,
 * age -1, gender "other", and "-" for guid and sl9.
 */
package com.zalvadex.stresslocatorcommon.model;

/**
 * One user of the app as MultiUsersManager keeps it in the preferences.
 */
public class User {
	private String name = "";
	private int age = -1;
	private String email = "";
	private String gender = "other";
	private String guid = "-";
	private String sl9 = "-";
	private boolean anonymized = false;

	public User() {
	}

	/**
	 * The age is unboxed into the int field, so a null age throws a NullPointerException. The guid
	 * is not a parameter and keeps "-" until setGuid is called.
	 */
	public User(String name, Integer age, String email, String gender, String sl9, boolean anonymized) {
		this.name = name;
		this.age = age;
		this.email = email;
		this.gender = gender;
		this.sl9 = sl9;
		this.anonymized = anonymized;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getSl9() {
		return sl9;
	}

	public void setSl9(String sl9) {
		this.sl9 = sl9;
	}

	public boolean isAnonymized() {
		return anonymized;
	}

	public void setAnonymized(boolean anonymized) {
		this.anonymized = anonymized;
	}

	/**
	 * Only the name is returned, so a user printed or shown through toString carries no other
	 * field.
	 */
	@Override
	public String toString() {
		return name;
	}
}

/*
 * Plain holder for an applicant's details: last and first names, their _alphabet counterparts,
 * birthday, grade, gender and relationship, each a String behind a getter and setter. It carries
 * no serialization annotations and does no validation or conversion, so any value, including null,
 * is stored and returned unchanged.
 */
package com.renvetro.ss.teamnote_chatt.ui.model;

public class DetailsApplyTeam {
	
	/**
	 * Field names use snake_case and the accessors repeat them after get or set, so a serializer
	 * that binds by field name reads and writes keys spelled exactly like these fields.
	 */
	private String application_last_name;
	private String application_first_name;
	private String application_last_name_alphabet;
	private String application_first_name_alphabet;
	/**
	 * Birthday is kept as text in whatever format the caller supplies.
	 */
	private String application_birthday;
	private String application_grade;
	private String application_gender;
	private String application_relationship;

	
	public String getApplication_last_name() {
		return application_last_name;
	}
	public void setApplication_last_name(String application_last_name) {
		this.application_last_name = application_last_name;
	}
	public String getApplication_first_name() {
		return application_first_name;
	}
	public void setApplication_first_name(String application_first_name) {
		this.application_first_name = application_first_name;
	}
	public String getApplication_last_name_alphabet() {
		return application_last_name_alphabet;
	}
	public void setApplication_last_name_alphabet(
			String application_last_name_alphabet) {
		this.application_last_name_alphabet = application_last_name_alphabet;
	}
	public String getApplication_first_name_alphabet() {
		return application_first_name_alphabet;
	}
	public void setApplication_first_name_alphabet(
			String application_first_name_alphabet) {
		this.application_first_name_alphabet = application_first_name_alphabet;
	}
	public String getApplication_birthday() {
		return application_birthday;
	}
	public void setApplication_birthday(String application_birthday) {
		this.application_birthday = application_birthday;
	}
	public String getApplication_grade() {
		return application_grade;
	}
	public void setApplication_grade(String application_grade) {
		this.application_grade = application_grade;
	}
	public String getApplication_gender() {
		return application_gender;
	}
	public void setApplication_gender(String application_gender) {
		this.application_gender = application_gender;
	}
	public String getApplication_relationship() {
		return application_relationship;
	}
	public void setApplication_relationship(String application_relationship) {
		this.application_relationship = application_relationship;
	}
	
	
}

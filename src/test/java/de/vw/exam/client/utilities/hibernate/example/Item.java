/*
 * Plain data class of the example model: a name plus one field of each custom type the tests
 * store, with id and session from AbstractEntity.
 */
package de.vw.exam.client.utilities.hibernate.example;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of the example model, with the plug-in's custom types.
 */
public class Item extends AbstractEntity {

	private String name;

	private Kind kind;

	private Grade grade;

	private byte[] data;

	/**
	 * Starts as an empty list so a new item can take tags through getTags().addAll; a loaded item
	 * holds the session's bag instead.
	 */
	private List<String> tags = new ArrayList<>();

	public Item() {
	}

	public Item(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Kind getKind() {
		return kind;
	}

	public void setKind(Kind kind) {
		this.kind = kind;
	}

	public Grade getGrade() {
		return grade;
	}

	public void setGrade(Grade grade) {
		this.grade = grade;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	@Override
	public String toString() {
		// Before saving, the id is null, so the text reads "Item#null" followed by the name.
		return "Item#" + getId() + " " + name; //$NON-NLS-1$ //$NON-NLS-2$
	}
}

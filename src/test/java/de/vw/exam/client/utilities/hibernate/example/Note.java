package de.vw.exam.client.utilities.hibernate.example;

/**
 * A second entity whose ids come from the same shared generator as those of {@link Item}.
 */
public class Note extends AbstractEntity {

	private String text;

	/**
	 * No-argument constructor for Hibernate to instantiate the entity on load.
	 */
	public Note() {
	}

	public Note(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}

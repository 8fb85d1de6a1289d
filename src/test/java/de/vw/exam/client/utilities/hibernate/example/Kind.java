package de.vw.exam.client.utilities.hibernate.example;

/**
 * An enum stored by its name.
 */
public enum Kind {
	/**
	 * Stored by name, so renaming a constant orphans rows already saved, while reordering does
	 * not.
	 */
	BOOK, TOOL
}

package de.vw.exam.client.utilities.hibernate.example;

/**
 * An enum stored by a code of its own.
 */
public enum Grade {
	GOOD(10), POOR(20);

	private final int code;

	private Grade(int code) {
		this.code = code;
	}

	public int code() {
		return code;
	}

	/**
	 * Returns null for an unknown code, for example 30.
	 */
	public static Grade fromCode(int code) {
		for (Grade grade : values()) {
			if (grade.code == code) {
				return grade;
			}
		}
		return null;
	}
}

package de.vw.exam.client.utilities.util.project;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.eclipse.core.resources.IProject;

/**
 * Reads an object that {@link ProjectHelper#storeToFile(IProject, String, Object, boolean)} wrote.
 */
public class FileObjectLoader<T> {

	private final File file;

	public FileObjectLoader(IProject project, String name) {
		this.file = ProjectHelper.getFile(project, name);
	}

	/**
	 * @return the object, or <code>null</code> if there is none (or it cannot be read)
	 */
	@SuppressWarnings("unchecked")
	public T loadObjectFromFile() {
		if (!file.isFile()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			return null;
		}
	}
}

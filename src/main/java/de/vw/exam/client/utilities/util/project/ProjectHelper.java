package de.vw.exam.client.utilities.util.project;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Workspace project helpers.
 */
public class ProjectHelper {

	private ProjectHelper() {
	}

	public static boolean isOpen(IProject project) {
		return project != null && project.isOpen();
	}

	/**
	 * @return the workspace's project of that name (which need not exist)
	 */
	public static IProject getProjectNamed(String name) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/**
	 * The file holding the object stored under the name, beside the project's <tt>.project</tt> file.
	 */
	static File getFile(IProject project, String name) {
		return project.getLocation().append('.' + name).toFile();
	}

	/**
	 * Writes the (Serializable) object into the project's file of that name, which {@link FileObjectLoader} reads.
	 * 
	 * @param refresh
	 *            whether to refresh the project so that the workspace sees the file
	 * @return whether it was written
	 */
	public static boolean storeToFile(IProject project, String name, Object object, boolean refresh) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(project, name)))) {
			out.writeObject(object);
		} catch (IOException e) {
			return false;
		}
		if (refresh) {
			try {
				project.refreshLocal(IResource.DEPTH_ONE, null);
			} catch (CoreException e) {
				return false;
			}
		}
		return true;
	}
}

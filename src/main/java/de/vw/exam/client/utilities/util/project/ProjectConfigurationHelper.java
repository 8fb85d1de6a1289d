/*
 * Locates a project's configuration in the dot-prefixed file ".configuration" through
 * ProjectHelper.getFile. The existence test requires a regular file, so a directory of that name
 * counts as absent.
 */
package de.vw.exam.client.utilities.util.project;

import java.io.File;

import org.eclipse.core.resources.IProject;

/**
 * The file in which a project's configuration is kept.
 */
public class ProjectConfigurationHelper {

	private static final String CONFIGURATION = "configuration"; //$NON-NLS-1$

	private ProjectConfigurationHelper() {
	}

	public static File getProjectConfigurationFile(IProject project) {
		return ProjectHelper.getFile(project, CONFIGURATION);
	}

	public static boolean isProjectConfigurationFileExisting(IProject project) {
		return getProjectConfigurationFile(project).isFile();
	}
}

/*
 * Moves the database settings of an Eclipse project between the project's own properties and a
 * stored configuration file, with ProjectConfiguration as the carrier. The project-to-file path
 * reads the description and properties in createProjectConfiguration, then
 * saveProjectConfiguration stores the object under the key "configuration". The file-to-project
 * path loads it with restoreFromFile, then saveProjectConfigurationIntoProject writes the name,
 * comment and properties back. The eight keys "USER" to "DBPLUGINBUNDLENAME" must match exactly
 * across the get and set calls and the two key-dispatch methods.
 */
package de.vw.exam.client.utilities.hibernate.project.configuration;

import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.internal.Log;
import de.vw.exam.client.utilities.util.log.Logger;
import de.vw.exam.client.utilities.util.project.FileObjectLoader;
import de.vw.exam.client.utilities.util.project.ProjectHelper;
import de.vw.exam.shared.common.util.StringUtil;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Utility methods centralized around the project configuration.
 * The project configuration consists of project properties which are read from the Eclipse project and
 * is saved into a configuration file of this project.
 */

public class ProjectConfigurationHelper {

	// prevent instance creation
	private ProjectConfigurationHelper() {
	}

	private static final Logger LOG = Log.logger();

	/**
	 * The fully qualified name is needed because the delegate class has the same simple name as
	 * this one.
	 */
	public static File getProjectConfigurationFile(IProject project) {
		return de.vw.exam.client.utilities.util.project.ProjectConfigurationHelper.getProjectConfigurationFile(project);
	}

	public static boolean isProjectConfigurationFileExisting(IProject project) {
		return de.vw.exam.client.utilities.util.project.ProjectConfigurationHelper.isProjectConfigurationFileExisting(project);
	}

	/**
	 * Returns null for a null project, and a closed project fails the assertion. If reading the
	 * description throws, the error is logged and name and comment stay null, which later makes
	 * saveProjectConfiguration skip writing. Only the eight connection properties are copied; the
	 * code-generation, admin and timestamp fields stay null.
	 */
	private static ProjectConfiguration createProjectConfiguration(IProject p) {
		if (p == null) {
			return null;
		}

		// only opened projects are supported
		Assert.isTrue(ProjectHelper.isOpen(p));

		ProjectConfiguration pc = new ProjectConfiguration();
		try {
			IProjectDescription pd = p.getDescription();
			pc.setName(pd.getName());
			pc.setComment(pd.getComment());
		} catch (CoreException e) {
			LOG.error("Create ProjectConfiguration", e);
		}

		pc.setUser(get(p, "USER"));
		pc.setPwd(get(p, "PWD"));
		pc.setHost(get(p, "HOST"));
		pc.setPort(get(p, "PORT"));
		pc.setServiceOrSID(get(p, "SERVICE_OR_SID"));
		pc.setSchema(get(p, "SCHEMA"));
		pc.setDbKind(get(p, "DBKIND"));
		pc.setDbPluginBundleName(get(p, "DBPLUGINBUNDLENAME"));
		return pc;
	}

	private static String get(IProject project, String key) {
		return DbFactory.getProjectProperty(project, key);
	}

	/**
	 * Does nothing when either argument is null. A CoreException at any step is logged and stops
	 * the method, so properties after the failing call keep their previous values.
	 */
	private static void saveProjectConfigurationIntoProject(IProject p, ProjectConfiguration c) {
		if (p == null || c == null) {
			return;
		}

		try {
			//
			// Ensure that project exists and has correct name.
			//
			String name = StringUtil.nonNull(c.getName());
			IProjectDescription pd = p.getDescription();
			// With no description yet, a fresh one named after the configuration is built and the
			// project is created from it before the name and comment are applied below.
			if (pd == null) {
				pd = ResourcesPlugin.getWorkspace().newProjectDescription(name);
				p.setDescription(pd, (new NullProgressMonitor()));
				p.create(pd, null);
			}

			// The stored name replaces the project's current one, so restoring a file whose name
			// differs from the project renames the description.
			pd.setName(name);
			pd.setComment(StringUtil.nonNull(c.getComment()));
			p.setDescription(pd, new NullProgressMonitor());

			set(p, "USER", c.getUser());
			set(p, "PWD", c.getPwd());
			set(p, "HOST", c.getHost());
			set(p, "PORT", c.getPort());
			set(p, "SERVICE_OR_SID", c.getServiceOrSID());
			set(p, "SCHEMA", c.getSchema());
			set(p, "DBKIND", c.getDbKind());
			set(p, "DBPLUGINBUNDLENAME", c.getDbPluginBundleName());
		} catch (CoreException e) {
			LOG.error("saveProjectConfigurationIntoProject", e);
		}
	}

	private static void set(IProject project, String key, String value) throws CoreException {
		DbFactory.setProjectProperty(project, key, value);
	}

	/**
	 * Copies the properties of an opened project into its configuration file.
	 */
	public static void syncProjectConfigurationFromOpenedProjectToFile(IProject project) {
		// A null project yields a null configuration, which saveProjectConfiguration ignores.
		ProjectConfiguration config = createProjectConfiguration(project);
		saveProjectConfiguration(config);
	}

	/**
	 * The target project is looked up by the stored name, not passed in, so a configuration
	 * without a name cannot be saved and is skipped.
	 */
	private static void saveProjectConfiguration(ProjectConfiguration config) {
		if (config == null) {
			return;
		}

		String name = config.getName();
		if (name == null) {
			return;
		}

		IProject project = ProjectHelper.getProjectNamed(name);
		ProjectHelper.storeToFile(project, "configuration", config, false); //$NON-NLS-1$
	}

	/**
	 * If restoreFromFile returns null, saveProjectConfigurationIntoProject returns at once and the
	 * project is left unchanged.
	 */
	public static void syncProjectConfigurationFromFileToClosedProject(IProject project) {
		ProjectConfiguration config = restoreFromFile(project);
		saveProjectConfigurationIntoProject(project, config);
	}

	/**
	 * Returns null for a null project or key, when no configuration is restored, or for any key
	 * other than the eight connection keys; matching is case-sensitive, so "host" gives null while
	 * "HOST" gives the host.
	 */
	public static String readReportPropertyFromConfigurationFile(IProject project, String key) {
		if (project == null || key == null) {
			return null;
		}

		ProjectConfiguration config = restoreFromFile(project);
		if (config == null) {
			return null;
		}

		if (key.equals("USER")) {
			return config.getUser();
		} else if (key.equals("PWD")) {
			return config.getPwd();
		} else if (key.equals("HOST")) {
			return config.getHost();
		} else if (key.equals("PORT")) {
			return config.getPort();
		} else if (key.equals("SERVICE_OR_SID")) {
			return config.getServiceOrSID();
		} else if (key.equals("SCHEMA")) {
			return config.getSchema();
		} else if (key.equals("DBKIND")) {
			return config.getDbKind();
		} else if (key.equals("DBPLUGINBUNDLENAME")) {
			return config.getDbPluginBundleName();
		}

		return null;
	}

	/**
	 * Loads the file, changes the field named by key and saves the whole configuration again; an
	 * unknown key still rewrites the file with unchanged content, and a null value is stored as
	 * null.
	 */
	public static void writeReportPropertyIntoConfigurationFile(IProject project, String key, String value) {
		if (project == null || key == null) {
			return;
		}

		ProjectConfiguration config = restoreFromFile(project);
		if (config == null) {
			return;
		}

		if (key.equals("USER")) {
			config.setUser(value);
		} else if (key.equals("PWD")) {
			config.setPwd(value);
		} else if (key.equals("HOST")) {
			config.setHost(value);
		} else if (key.equals("PORT")) {
			config.setPort(value);
		} else if (key.equals("SERVICE_OR_SID")) {
			config.setServiceOrSID(value);
		} else if (key.equals("SCHEMA")) {
			config.setSchema(value);
		} else if (key.equals("DBKIND")) {
			config.setDbKind(value);
		} else if (key.equals("DBPLUGINBUNDLENAME")) {
			config.setDbPluginBundleName(value);
		}

		saveProjectConfiguration(config);
	}

	public static ProjectConfiguration restoreFromFile(IProject project) {
		// The key "configuration" must match the one in saveProjectConfiguration, or files written
		// there are not found here.
		FileObjectLoader<ProjectConfiguration> loader = new FileObjectLoader<ProjectConfiguration>(project, "configuration"); //$NON-NLS-1$
		return loader.loadObjectFromFile();
	}

}

/*
 * An in-memory IProject that carries database connection settings as persistent properties, so
 * code that reads those settings through the IProject property API can be given them without a
 * real workspace project. The constructor turns each argument into a string and stores it through
 * setProperty, which qualifies the key with HibernatePlugin.makePropertyName and hands it to
 * setPersistentProperty, which puts it in a Hashtable. getName returns a name built from the class
 * name and the URL that DbKind derives from the same host, port, service or SID and schema. Most
 * other interface methods throw a RuntimeException, and a few return fixed answers or do nothing.
 */
package de.vw.exam.client.utilities.hibernate.project;

import de.vw.exam.client.utilities.hibernate.DbKind;
import de.vw.exam.client.utilities.hibernate.HibernatePlugin;

import java.net.URI;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.core.resources.FileInfoMatcherDescription;
import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceFilterDescription;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentTypeMatcher;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Suppresses the Eclipse compiler's warnings about access to restricted or discouraged API.
 */
@SuppressWarnings("restriction")
public class ProjectStub implements IProject {
	/**
	 * Stands in for a null host and for a port of -1, so those keys still get a string value.
	 */
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	private static final String NOT_IMPLEMENTED_MSG = "not implemented"; //$NON-NLS-1$

	/**
	 * Returns the exception instead of throwing it, so each unsupported method body can read
	 * "throw notImplementedMsg()"; a throw statement satisfies the compiler even for methods that
	 * must return a value. The exception is unchecked, so a caller that only catches CoreException
	 * will not catch it.
	 */
	private static RuntimeException notImplementedMsg() {
		return new RuntimeException(NOT_IMPLEMENTED_MSG);
	}

	/**
	 * Set once in the constructor from the connection URL and returned unchanged by getName.
	 */
	private final String projName;

	/**
	 * Backing store for the persistent properties. Hashtable rejects null keys and values with a
	 * NullPointerException, so each value stored by the constructor must be non-null.
	 */
	private final Map<QualifiedName, String> properties = new Hashtable<QualifiedName, String>();

	/**
	 * Preconditions: dbKind must be non-null, because its toString is called first.
	 * dbServiceOrSid, dbSchema, dbUsername, dbPasswd and dbPluginBundleName must also be non-null,
	 * or the matching Hashtable put throws NullPointerException. Only dbHost and dbPort have
	 * fallbacks.
	 */
	public ProjectStub(final DbKind dbKind, final String dbPluginBundleName, final String dbHost, final int dbPort,
			final String dbServiceOrSid, final String dbSchema, final String dbUsername, final String dbPasswd) {

		this.setProperty("DBKIND", dbKind.toString()); //$NON-NLS-1$
		// A null host is normalised before it is stored and before it is passed to getURL, so both
		// see the same value.
		String host = dbHost;
		if (host == null) {
			host = EMPTY_STRING;
		}
		this.setProperty("HOST", host); //$NON-NLS-1$

		// -1 marks "no port", which becomes the empty string. For example, 1521 is stored as
		// "1521" and -1 as "". Any other value, even 0 or a negative number, is converted as it
		// stands.
		String port = EMPTY_STRING;
		if (dbPort != -1) {
			port = Integer.toString(dbPort);
		}

		// The name is assigned here because it needs the normalised host and port strings. It is
		// the simple class name, a colon, and whatever URL dbKind builds from these four values.
		// Two stubs built with the same connection settings therefore get the same name.
		this.projName = this.getClass().getSimpleName() + ':'
				+ dbKind.getURL(host, port, dbServiceOrSid, dbSchema);

		// The stored PORT value is the normalised string, so a caller reading it sees "" rather
		// than "-1" when no port was given.
		this.setProperty("PORT", port); //$NON-NLS-1$
		this.setProperty("SERVICE_OR_SID", dbServiceOrSid); //$NON-NLS-1$
		this.setProperty("SCHEMA", dbSchema); //$NON-NLS-1$
		this.setProperty("USER", dbUsername); //$NON-NLS-1$
		this.setProperty("PWD", dbPasswd); //$NON-NLS-1$
		this.setProperty("DBPLUGINBUNDLENAME", dbPluginBundleName); //$NON-NLS-1$
	}

	/**
	 * Like every throwing method in this class, it fails with the same RuntimeException message,
	 * whatever the arguments or monitor.
	 */
	@Override
	public void build(int kind, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void close(IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void create(IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void create(IProjectDescription description, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void delete(boolean deleteContent, boolean force, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public IContentTypeMatcher getContentTypeMatcher() {
		throw notImplementedMsg();
	}

	@Override
	public IProjectDescription getDescription() {
		throw notImplementedMsg();
	}

	@Override
	public IFile getFile(String name) {
		throw notImplementedMsg();
	}

	/**
	 * Asserts that a workspace is available, then returns the folder handle that the workspace
	 * root gives for its own location. The result depends only on the workspace, so every name
	 * yields the same folder.
	 */
	@Override
	public IFolder getFolder(String name) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		Assert.isNotNull(workspace);
		return workspace.getRoot().getFolder(workspace.getRoot().getLocation());
	}

	@Override
	public IProjectNature getNature(String natureId) {
		throw notImplementedMsg();
	}

	@Override
	@Deprecated
	public IPath getPluginWorkingLocation(IPluginDescriptor plugin) {
		throw notImplementedMsg();
	}

	@Override
	public IProject[] getReferencedProjects() {
		throw notImplementedMsg();
	}

	@Override
	public IProject[] getReferencingProjects() {
		throw notImplementedMsg();
	}

	@Override
	public IPath getWorkingLocation(String id) {
		throw notImplementedMsg();
	}

	/**
	 * Reports no nature at all, so code that checks natures before using a project will treat this
	 * stub as a plain project.
	 */
	@Override
	public boolean hasNature(String natureId) {
		return false;
	}

	@Override
	public boolean isNatureEnabled(String natureId) {
		throw notImplementedMsg();
	}

	/**
	 * Always reports the project as open, because the constructor has already filled in all of its
	 * state.
	 */
	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public void move(IProjectDescription description, boolean force, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void open(IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void open(int updateFlags, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void setDescription(IProjectDescription description, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void setDescription(IProjectDescription description, int updateFlags, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public boolean exists(IPath path) {
		throw notImplementedMsg();
	}

	@Override
	public IFile[] findDeletedMembersWithHistory(int depth, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public IResource findMember(String name) {
		throw notImplementedMsg();
	}

	@Override
	public IResource findMember(IPath path) {
		throw notImplementedMsg();
	}

	@Override
	public IResource findMember(String name, boolean includePhantoms) {
		throw notImplementedMsg();
	}

	@Override
	public IResource findMember(IPath path, boolean includePhantoms) {
		throw notImplementedMsg();
	}

	@Override
	public String getDefaultCharset() {
		throw notImplementedMsg();
	}

	@Override
	public String getDefaultCharset(boolean checkImplicit) {
		throw notImplementedMsg();
	}

	@Override
	public IFile getFile(IPath path) {
		throw notImplementedMsg();
	}

	@Override
	public IFolder getFolder(IPath path) {
		throw notImplementedMsg();
	}

	@Override
	public IResource[] members() {
		throw notImplementedMsg();
	}

	@Override
	public IResource[] members(boolean includePhantoms) {
		throw notImplementedMsg();
	}

	@Override
	public IResource[] members(int memberFlags) {
		throw notImplementedMsg();
	}

	@Override
	@Deprecated
	public void setDefaultCharset(String charset) {
		throw notImplementedMsg();
	}

	@Override
	public void setDefaultCharset(String charset, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void accept(IResourceVisitor visitor) {
		throw notImplementedMsg();
	}

	@Override
	public void accept(IResourceProxyVisitor visitor, int memberFlags) {
		throw notImplementedMsg();
	}

	@Override
	public void accept(IResourceVisitor visitor, int depth, boolean includePhantoms) {
		throw notImplementedMsg();
	}

	@Override
	public void accept(IResourceVisitor visitor, int depth, int memberFlags) {
		throw notImplementedMsg();
	}

	@Override
	public void clearHistory(IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void copy(IPath destination, boolean force, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void copy(IPath destination, int updateFlags, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void copy(IProjectDescription description, boolean force, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void copy(IProjectDescription description, int updateFlags, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public IMarker createMarker(String type) {
		throw notImplementedMsg();
	}

	@Override
	public IResourceProxy createProxy() {
		throw notImplementedMsg();
	}

	@Override
	public void delete(boolean force, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void delete(int updateFlags, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void deleteMarkers(String type, boolean includeSubtypes, int depth) {
		throw notImplementedMsg();
	}

	/**
	 * Always true, so callers that check existence before reading properties go on to read them.
	 */
	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public IMarker findMarker(long id) {
		throw notImplementedMsg();
	}

	@Override
	public IMarker[] findMarkers(String type, boolean includeSubtypes, int depth) {
		throw notImplementedMsg();
	}

	@Override
	public int findMaxProblemSeverity(String type, boolean includeSubtypes, int depth) {
		throw notImplementedMsg();
	}

	@Override
	public String getFileExtension() {
		throw notImplementedMsg();
	}

	@Override
	public IPath getFullPath() {
		throw notImplementedMsg();
	}

	@Override
	public long getLocalTimeStamp() {
		throw notImplementedMsg();
	}

	@Override
	public IPath getLocation() {
		throw notImplementedMsg();
	}

	@Override
	public URI getLocationURI() {
		throw notImplementedMsg();
	}

	@Override
	public IMarker getMarker(long id) {
		throw notImplementedMsg();
	}

	@Override
	public long getModificationStamp() {
		throw notImplementedMsg();
	}

	/**
	 * Returns the class name plus the connection URL computed in the constructor. It is the only
	 * identifying value this stub exposes.
	 */
	@Override
	public String getName() {
		return this.projName;
	}

	@Override
	public IContainer getParent() {
		throw notImplementedMsg();
	}

	/**
	 * Looks the key up in the Hashtable. A key that was never set gives null, and a null key
	 * throws NullPointerException. Keys set by the constructor must be built with
	 * HibernatePlugin.makePropertyName to match.
	 */
	@Override
	public String getPersistentProperty(QualifiedName key) {
		return this.properties.get(key);
	}

	@Override
	public IProject getProject() {
		throw notImplementedMsg();
	}

	@Override
	public IPath getProjectRelativePath() {
		throw notImplementedMsg();
	}

	@Override
	public IPath getRawLocation() {
		throw notImplementedMsg();
	}

	@Override
	public URI getRawLocationURI() {
		throw notImplementedMsg();
	}

	@Override
	public ResourceAttributes getResourceAttributes() {
		throw notImplementedMsg();
	}

	/**
	 * Session properties are not kept; only the persistent properties map holds state.
	 */
	@Override
	public Object getSessionProperty(QualifiedName key) {
		throw notImplementedMsg();
	}

	@Override
	public int getType() {
		throw notImplementedMsg();
	}

	@Override
	public IWorkspace getWorkspace() {
		throw notImplementedMsg();
	}

	@Override
	public boolean isAccessible() {
		throw notImplementedMsg();
	}

	@Override
	public boolean isDerived() {
		throw notImplementedMsg();
	}

	@Override
	public boolean isLinked() {
		throw notImplementedMsg();
	}

	@Override
	public boolean isLinked(int options) {
		throw notImplementedMsg();
	}

	@Override
	@Deprecated
	public boolean isLocal(int depth) {
		throw notImplementedMsg();
	}

	@Override
	public boolean isPhantom() {
		throw notImplementedMsg();
	}

	@Override
	@Deprecated
	public boolean isReadOnly() {
		throw notImplementedMsg();
	}

	@Override
	public boolean isSynchronized(int depth) {
		throw notImplementedMsg();
	}

	@Override
	public boolean isTeamPrivateMember() {
		throw notImplementedMsg();
	}

	@Override
	public void move(IPath destination, boolean force, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void move(IPath destination, int updateFlags, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void move(IProjectDescription description, int updateFlags, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void move(IProjectDescription description, boolean force, boolean keepHistory, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void refreshLocal(int depth, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public void revertModificationStamp(long value) {
		throw notImplementedMsg();
	}

	@Override
	@Deprecated
	public void setDerived(boolean isDerived) {
		throw notImplementedMsg();
	}

	@Override
	@Deprecated
	public void setLocal(boolean flag, int depth, IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public long setLocalTimeStamp(long value) {
		throw notImplementedMsg();
	}

	/**
	 * Writes straight into the Hashtable. A second put with the same key overwrites the earlier
	 * value, and a null key or value throws NullPointerException. Values are held only in memory
	 * for the life of this object.
	 */
	@Override
	public void setPersistentProperty(QualifiedName key, String value) {
		this.properties.put(key, value);
	}

	/**
	 * Qualifies a bare key such as "HOST" with HibernatePlugin.makePropertyName, so readers must
	 * build their keys the same way to find the value.
	 */
	private void setProperty(String key, String value) {
		final QualifiedName qualifiedName = HibernatePlugin.makePropertyName(key);
		this.setPersistentProperty(qualifiedName, value);
	}

	@Override
	@Deprecated
	public void setReadOnly(boolean readOnly) {
		throw notImplementedMsg();
	}

	@Override
	public void setResourceAttributes(ResourceAttributes attributes) {
		throw notImplementedMsg();
	}

	@Override
	public void setSessionProperty(QualifiedName key, Object value) {
		throw notImplementedMsg();
	}

	@Override
	public void setTeamPrivateMember(boolean isTeamPrivate) {
		throw notImplementedMsg();
	}

	@Override
	public void touch(IProgressMonitor monitor) {
		throw notImplementedMsg();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		throw notImplementedMsg();
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		throw notImplementedMsg();
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		throw notImplementedMsg();
	}

	/**
	 * Unlike the other create overloads, this one does nothing and returns normally.
	 */
	@Override
	public void create(IProjectDescription description, int updateFlags, IProgressMonitor monitor) {
	}

	/**
	 * Returns null rather than the stored map, so callers must read each value by key through
	 * getPersistentProperty.
	 */
	@Override
	public Map getPersistentProperties() {
		return null;
	}

	/**
	 * Returns null, consistent with session properties not being stored.
	 */
	@Override
	public Map getSessionProperties() {
		return null;
	}

	/**
	 * Fixed answers: the stub is never derived, hidden or team-private, whatever options are
	 * passed.
	 */
	@Override
	public boolean isDerived(int options) {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isHidden(int options) {
		return false;
	}

	@Override
	public boolean isTeamPrivateMember(int options) {
		return false;
	}

	/**
	 * Does nothing, so isHidden stays false after any call.
	 */
	@Override
	public void setHidden(boolean hidden) {
	}

	/**
	 * Resource filters are not supported. Note that this throws the unchecked RuntimeException,
	 * not the declared CoreException.
	 */
	@Override
	public IResourceFilterDescription createFilter(final int type,
			final FileInfoMatcherDescription matcherDescription, final int updateFlags,
			final IProgressMonitor monitor) throws CoreException {
		throw notImplementedMsg();
	}

	@Override
	public IResourceFilterDescription[] getFilters() throws CoreException {
		throw notImplementedMsg();
	}

	@Override
	public void accept(final IResourceProxyVisitor visitor, final int depth, final int memberFlags)
			throws CoreException {
		throw notImplementedMsg();
	}

	@Override
	public IPathVariableManager getPathVariableManager() {
		throw notImplementedMsg();
	}

	/**
	 * Always true; this does not match the fixed answers given by isLinked or getLocation, which
	 * both throw instead.
	 */
	@Override
	public boolean isVirtual() {
		return true;
	}

	@Override
	public void setDerived(final boolean isDerived, final IProgressMonitor monitor)
			throws CoreException {
		throw notImplementedMsg();
	}

	/**
	 * All build variants fail the same way, so this stub cannot be passed to build code.
	 */
	@Override
	public void build(final int kind, final String builderName, final Map<String, String> args,
			final IProgressMonitor monitor) throws CoreException {
		throw notImplementedMsg();
	}

	@Override
	public void build(final IBuildConfiguration config, final int kind,
			final IProgressMonitor monitor) throws CoreException {
		throw notImplementedMsg();
	}

	@Override
	public void clearCachedDynamicReferences() {
		throw notImplementedMsg();
	}

	@Override
	public IBuildConfiguration getActiveBuildConfig() throws CoreException {
		throw notImplementedMsg();
	}

	@Override
	public IBuildConfiguration getBuildConfig(final String configName) throws CoreException {
		throw notImplementedMsg();
	}

	@Override
	public IBuildConfiguration[] getBuildConfigs() throws CoreException {
		throw notImplementedMsg();
	}

	@Override
	public IBuildConfiguration[] getReferencedBuildConfigs(final String configName,
			final boolean includeMissing) throws CoreException {
		throw notImplementedMsg();
	}

	@Override
	public boolean hasBuildConfig(final String configName) throws CoreException {
		throw notImplementedMsg();
	}

	/**
	 * Snapshot loading and saving both throw; the stub has no resource tree to persist or restore.
	 */
	@Override
	public void loadSnapshot(final int options, final URI snapshotLocation,
			final IProgressMonitor monitor) throws CoreException {
		throw notImplementedMsg();
	}

	@Override
	public void saveSnapshot(final int options, final URI snapshotLocation,
			final IProgressMonitor monitor) throws CoreException {
		throw notImplementedMsg();
	}
}

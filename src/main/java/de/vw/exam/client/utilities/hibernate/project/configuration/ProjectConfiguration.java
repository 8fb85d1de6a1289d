/*
 * Carries a project's name, comment, database connection settings, code-generation settings and
 * admin and timestamp flags as plain strings, with a getter and setter for each.
 * ProjectConfigurationHelper fills the name, comment and connection fields from an Eclipse project
 * and hands the object to a file store, then reads it back the same way to restore a project.
 * Flags are kept as text, so callers compare strings; only the admin flag also has a boolean view.
 */
package de.vw.exam.client.utilities.hibernate.project.configuration;

import java.io.Serializable;

/**
 * Holds the information which is usually stored in a project.
 * The code has to be adapted when new information is needed.
 */
public class ProjectConfiguration implements Serializable {

	/**
	 * Kept constant so serialized instances stay readable after compatible edits to the class;
	 * changing it makes instances serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -3231125842009877979L;
	private String name;
	private String comment;

	private String user;
	private String pwd;
	private String host;
	private String port;
	private String serviceOrSID;
	private String schema;
	private String dbKind;
	private String dbPluginBundleName;
	private String codeGenPath;
	private String codeGenActive;
	private String codeGenInitiallyOff;

    /**
     * Holds the raw text of the admin flag; getAdminProject and setAdminProject pass it through
     * unchanged, while isAdminProject interprets it.
     */
    private String isAdminProject;
	private String usesTimeStamp;
	private String timeStamp;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getServiceOrSID() {
		return serviceOrSID;
	}

	public void setServiceOrSID(String serviceOrSID) {
		this.serviceOrSID = serviceOrSID;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getDbKind() {
		return dbKind;
	}

	public void setDbKind(String dbKind) {
		this.dbKind = dbKind;
	}

	public String getDbPluginBundleName() {
		return dbPluginBundleName;
	}

	public void setDbPluginBundleName(String dbPluginBundleName) {
		this.dbPluginBundleName = dbPluginBundleName;
	}

	public String getCodeGenPath() {
		return codeGenPath;
	}

	public void setCodeGenPath(String codeGenPath) {
		this.codeGenPath = codeGenPath;
	}

	public String getCodeGenActive() {
		return codeGenActive;
	}

	public void setCodeGenActive(String codeGenActive) {
		this.codeGenActive = codeGenActive;
	}

	public String getCodeGenInitiallyOff() {
		return codeGenInitiallyOff;
	}

	public void setCodeGenInitiallyOff(String codeGenInitiallyOff) {
		this.codeGenInitiallyOff = codeGenInitiallyOff;
	}

	public String getUsesTimeStamp() {
		return usesTimeStamp;
	}

	public void setUsesTimeStamp(String usesTimeStamp) {
		this.usesTimeStamp = usesTimeStamp;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setAdminProject(String newAdminProject) {
        isAdminProject = newAdminProject;
    }

    public String getAdminProject() {
        return isAdminProject;
    }
    
	/**
	 * True only for the exact, case-sensitive text "true"; null, "TRUE" or "yes" all give false,
	 * and null cannot throw here because the literal is the receiver of equals.
	 */
	public boolean isAdminProject() {
		return "true".equals(isAdminProject);
	}    

}

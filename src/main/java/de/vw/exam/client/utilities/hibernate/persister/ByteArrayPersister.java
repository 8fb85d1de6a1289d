/*
 * Hibernate type for byte[] columns that reports either a VARBINARY or a BLOB SQL type. It
 * forwards all reading, writing, dirty checking, copying and XML conversion to a BinaryType
 * delegate. The choice starts from a static flag set by setDbKind, which each new instance copies
 * in its constructor, so setDbKind must run before the mapping creates instances. Once sqlTypes
 * receives a session factory, the choice is recomputed from the dialect's type name for VARBINARY
 * and stored on the instance, overriding the copied flag.
 */
package de.vw.exam.client.utilities.hibernate.persister;

import de.vw.exam.client.utilities.hibernate.DbKind;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.dom4j.Node;
import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.type.AbstractType;
import org.hibernate.type.BinaryType;
import org.hibernate.type.Type;

/**
 * Byte array type that maps to VARBINARY when the dialect uses "bytea" for it,
 * and to BLOB otherwise.
 */
public class ByteArrayPersister extends AbstractType {

  private static final Class<byte[]> RETURNED_CLASS = byte[].class;
  private static final long          serialVersionUID = 1L;
  private static final int[]         VARBINARY        = new int[] { Types.VARBINARY };
  private static final int[]         BLOB             = new int[] { Types.BLOB };
  private static final BinaryType    BINARYTYPE       = new BinaryType();
  /**
   * Shared by all instances and read only in the constructor, so a later change does not affect
   * instances that already exist.
   */
  private static boolean             nextUseVarBinary = false;

  public static void setDbKind(DbKind dbKind) {
    // Only PostgreSQL selects VARBINARY; any other kind, including null, selects BLOB.
    ByteArrayPersister.nextUseVarBinary = DbKind.POSTGRESQL == dbKind;
  }

  /**
   * Per-instance choice, first copied from nextUseVarBinary and possibly replaced by sqlTypes.
   */
  private boolean useVarBinary;
  /**
   * Type to which every persistence method of this class forwards.
   */
  private Type delegate;

  private static Type calculateDelegate(boolean useVarBinary) {
    if (useVarBinary) {
      return ByteArrayPersister.BINARYTYPE;
    }
    return ByteArrayPersister.BINARYTYPE;
  }

  public ByteArrayPersister() {
    this.useVarBinary = ByteArrayPersister.nextUseVarBinary;
    this.delegate = calculateDelegate(ByteArrayPersister.nextUseVarBinary);
  }

  public String getName() {
    return "ByteArrayPersister";
  }

  public int[] sqlTypes(Mapping mapping) throws MappingException {
    // Any other Mapping leaves the current choice unchanged, so the result then rests on the flag
    // captured at construction.
    if (mapping instanceof SessionFactoryImplementor) {
      SessionFactoryImplementor factory = (SessionFactoryImplementor) mapping;
      Dialect dialect = factory.getDialect();
      String typeName = dialect.getTypeName(Types.VARBINARY);
      // For example, a dialect that names VARBINARY "bytea" sets useVarBinary to true, and the
      // method returns the VARBINARY array; any other name yields the BLOB array.
      this.useVarBinary = "bytea".equals(typeName);
      this.delegate = calculateDelegate(this.useVarBinary);
    }
    return this.useVarBinary ? ByteArrayPersister.VARBINARY : ByteArrayPersister.BLOB;
  }

  public int getColumnSpan(Mapping mapping) throws MappingException {
    // Always one column, matching the one-element arrays returned by sqlTypes.
    return 1;
  }

  public Class getReturnedClass() {
    return ByteArrayPersister.RETURNED_CLASS;
  }

  public boolean isDirty(Object old, Object current, boolean[] checkable, SessionImplementor session) throws HibernateException {
    return this.delegate.isDirty(old, current, checkable, session);
  }

  public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner) throws HibernateException, SQLException {
    return this.delegate.nullSafeGet(rs, names, session, owner);
  }

  public Object nullSafeGet(ResultSet rs, String name, SessionImplementor session, Object owner) throws HibernateException, SQLException {
    return this.delegate.nullSafeGet(rs, name, session, owner);
  }

  public void nullSafeSet(PreparedStatement st, Object value, int index, boolean[] settable, SessionImplementor session) throws HibernateException, SQLException {
    this.delegate.nullSafeSet(st, value, index, settable, session);
  }

  public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session) throws HibernateException, SQLException {
    this.delegate.nullSafeSet(st, value, index, session);
  }

  public void setToXMLNode(Node node, Object value, SessionFactoryImplementor factory) throws HibernateException {
    this.delegate.setToXMLNode(node, value, factory);
  }

  public String toLoggableString(Object value, SessionFactoryImplementor factory) throws HibernateException {
    return this.delegate.toLoggableString(value, factory);
  }

  public Object fromXMLNode(Node xml, Mapping factory) throws HibernateException {
    return this.delegate.fromXMLNode(xml, factory);
  }

  public boolean isMutable() {
    return this.delegate.isMutable();
  }

  public Object deepCopy(Object value, EntityMode entityMode, SessionFactoryImplementor factory) throws HibernateException {
    return this.delegate.deepCopy(value, entityMode, factory);
  }

  public Object replace(Object original, Object target, SessionImplementor session, Object owner, Map copyCache) throws HibernateException {

    return this.delegate.replace(original, target, session, owner, copyCache);
  }

  public boolean[] toColumnNullness(Object value, Mapping mapping) {
    return this.delegate.toColumnNullness(value, mapping);
  }
}

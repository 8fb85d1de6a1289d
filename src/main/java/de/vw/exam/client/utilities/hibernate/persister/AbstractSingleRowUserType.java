/*
 * Base for Hibernate user types stored in one column. A subclass supplies the column's Hibernate
 * type, its SQL type code, and the toPersistent and fromPersistent converters. The inherited
 * nullSafeGet and nullSafeSet read and write through those converters. Equality and hashing handle
 * null, replace goes through the subclass's deepCopy, and the static helpers throw
 * MappingException with a formatted message.
 */
package de.vw.exam.client.utilities.hibernate.persister;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.type.NullableType;
import org.hibernate.usertype.UserType;

public abstract class AbstractSingleRowUserType implements UserType {

  public static final String EMPTY_STRING = "";
  /**
   * One-element array built from sqlType() on the first sqlTypes call and reused afterwards.
   */
  private int[]              sqlTypes     = null;

  public boolean isNull(Object o) {
    if (o == null) {
      return true;
    }
    return false;
  }

  /**
   * Null counts as empty; any non-null value that is not a Collection, such as an empty String,
   * gives false.
   */
  public static boolean isNullOrEmptyCollection(Object o) {
    if (o == null) {
      return true;
    }
    if (!(o instanceof Collection)) {
      return false;
    }
    Collection<?> collection = (Collection<?>) o; // NOSONAR
    return collection.isEmpty();
  }

  public abstract NullableType hibernateType();

  public abstract int sqlType();

  public int[] sqlTypes() {
    if (sqlTypes == null) {
      sqlTypes = new int[] { sqlType() };
    }
    return sqlTypes;
  }

  public abstract Object toPersistent(Object value);

  public abstract Object fromPersistent(Object persistent);

  /**
   * Identical references, including two nulls, are equal; null against non-null is false;
   * otherwise the first value's equals decides.
   */
  public boolean equals(Object x, Object y) throws HibernateException {
    if (x == y) {
      return true;
    }
    if (isNull(x)) {
      return isNull(y);
    }
    return x.equals(y);
  }

  public int hashCode(Object x) throws HibernateException {
    if (isNull(x)) {
      return 0;
    }
    return x.hashCode();
  }

  public Object replace(Object original, Object target, Object owner) throws HibernateException {
    return deepCopy(original);
  }

  public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
    Object persistent = hibernateType().get(rs, names[0]);
    // The wasNull check follows the get so that a SQL NULL reaches fromPersistent as null,
    // whatever value the underlying type returned for it.
    if (rs.wasNull()) {
      persistent = null;
    }
    return fromPersistent(persistent);
  }

  public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
    // A null value never reaches toPersistent; the parameter is bound as SQL NULL using the
    // subclass's sqlType code.
    if (value == null) {
      st.setNull(index, sqlType());
    } else {
      Object persistent = toPersistent(value);
      hibernateType().set(st, persistent, index);
    }
  }

  protected static void throwMissingParameterException(String parameterName) {
    String msg = "Parameter {0} not specified in HBM File";
    msg = MessageFormat.format(msg, parameterName);
    throw new MappingException(msg);
  }

  protected static void throwClassNotFoundException(String className, Exception e) {
    String msg = "Class {0} not found by Class.forName()";
    msg = MessageFormat.format(msg, className);
    throw new MappingException(msg, e);
  }

  protected static void throwClassCastException(String className, Class<?> requiredClass, Exception e) {
    String msg = "Class {0} is not a {1}";
    msg = MessageFormat.format(msg, className, requiredClass);
    throw new MappingException(msg, e);
  }

  protected static void throwTruncationException(long from, long to) {

    // Both numbers use the default locale's number format, so 1234567 can appear with grouping
    // separators, such as 1,234,567.
    String msg = "Truncating from {0,number} to {1,number}";
    msg = MessageFormat.format(msg, from, to);
    throw new MappingException(msg);
  }

}

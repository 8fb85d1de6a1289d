/*
 * Base for single-column user types whose values are never changed in place: deep copies, caching
 * and merges return the same instance. The SQL and XML string forms are the toString of the
 * subclass's persistent value.
 */
package de.vw.exam.client.utilities.hibernate.persister;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.usertype.EnhancedUserType;

public abstract class AbstractImmutableUserType extends AbstractSingleRowUserType implements EnhancedUserType {

  public boolean isMutable() {
    return false;
  }

  public Object assemble(Serializable cached, Object owner) throws HibernateException {
    return cached;
  }

  public Serializable disassemble(Object object) throws HibernateException {
    // Values must implement Serializable, or this cast throws ClassCastException.
    return (Serializable) object;
  }

  @Override
  public Object deepCopy(Object object) throws HibernateException {
    return object;
  }

  public String objectToSQLString(Object value) {

    return toPersistent(value).toString();
  }

  public String toXMLString(Object value) {

    return toPersistent(value).toString();
  }

  public Object fromXMLString(String xmlValue) {

    // The XML text must parse as a long, or Long.valueOf throws NumberFormatException.
    return fromPersistent(Long.valueOf(xmlValue));
  }
  
}

/*
 * Maps an enum to one column. The column holds each constant's identifier, read through a
 * configured method, and constants are rebuilt through a configured lookup method.
 * setParameterValues must run first: it resolves the enum class, then the identifier method
 * (default name), then the Hibernate basic type for that method's return type, and finally the
 * lookup method (default valueOf) that takes that type. toPersistent and fromPersistent feed the
 * inherited nullSafeGet and nullSafeSet, which read and write through hibernateType, while sqlType
 * may report a narrower type for int identifiers.
 */
package de.vw.exam.client.utilities.hibernate.persister;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Properties;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.type.NullableType;
import org.hibernate.type.TypeFactory;
import org.hibernate.usertype.ParameterizedType;

public class GenericEnumUserType<E extends Enum<E>> extends AbstractImmutableUserType implements ParameterizedType {

  private static final NullableType HIBERNATE_TYPE_BYTE  = Hibernate.BYTE;
  private static final NullableType HIBERNATE_TYPE_SHORT = Hibernate.SHORT;
  private static final String       PARAM_VALUEOF_METHOD = "valueOfMethod";
  private static final String       PARAM_IDENTIFIER_METHOD = "identifierMethod";
  private static final String       PARAM_ENUM_CLASS = "enumClass";
  private static final String       DEFAULT_IDENTIFIER_METHOD_NAME = "name";
  private static final String       DEFAULT_VALUEOF_METHOD_NAME = "valueOf";
  private Class<E>                  enumClass;
  private String                    enumClassName;
  /**
   * First declared constant, used as the invocation target for valueOfMethod; reflection ignores
   * the target when that method is static, as the default valueOf is.
   */
  private Enum<E>                   anyEnumConstant;
  private Class<?>                  identifierType;
  private Method                    identifierMethod;
  private String                    identifierMethodName;
  private Method                    valueOfMethod;
  private String                    valueOfMethodName;
  private NullableType              hibernateType;
  /**
   * Type whose SQL code sqlType reports; it equals hibernateType except for int identifiers on
   * small enums.
   */
  private NullableType              minimalHibernateType;

  @Override
  public Class<E> returnedClass() {
    return this.enumClass;
  }

  @Override
  public NullableType hibernateType() {
    return this.hibernateType;
  }

  @Override
  public int sqlType() {
    return this.minimalHibernateType.sqlType();
  }

  @Override
  public void setParameterValues(Properties parameters) {

    // Resolve the enum class
    this.enumClassName = parameters.getProperty(GenericEnumUserType.PARAM_ENUM_CLASS);
    if (this.enumClassName == null) {
      throwMissingParameterException(GenericEnumUserType.PARAM_ENUM_CLASS);
    }
    try {
      // asSubclass throws ClassCastException for a class that is not an Enum, which becomes a
      // MappingException below; the cast to Class<E> is unchecked.
      this.enumClass = (Class<E>) Class.forName(this.enumClassName).asSubclass(Enum.class);

    } catch (ClassNotFoundException e) {
      throwClassNotFoundException(this.enumClassName, e);

    } catch (ClassCastException e) {
      throwClassCastException(this.enumClassName, Enum.class, e);
    }

    // Resolve the identifierMethod
    this.identifierMethodName = parameters.getProperty(GenericEnumUserType.PARAM_IDENTIFIER_METHOD, GenericEnumUserType.DEFAULT_IDENTIFIER_METHOD_NAME);
    if (this.identifierMethodName == null) {
      throwMissingParameterException(GenericEnumUserType.PARAM_IDENTIFIER_METHOD);
    }
    try {
      this.identifierMethod = this.enumClass.getMethod(this.identifierMethodName);
      this.identifierType = this.identifierMethod.getReturnType();

    } catch (Exception e) {
      throw new MappingException("Failed to obtain identifierMethod: " + this.identifierMethodName, e);
    }

    // Resolve the Hibernate type
    String typeName = this.identifierType.getName();
    // The basic type is looked up by Java type name, such as java.lang.String or int; an unknown
    // name gives null and the MappingException below.
    this.hibernateType = (NullableType) TypeFactory.basic(typeName);
    this.minimalHibernateType = this.hibernateType;
    if (this.hibernateType == null) {
      throw new MappingException("Unsupported identifier type " + this.identifierType.getName());
    }

    // Adjust the hibernate type
    Enum<E>[] values = this.enumClass.getEnumConstants();
    // An enum with no constants makes this index throw ArrayIndexOutOfBoundsException.
    this.anyEnumConstant = values[0];
    // Worked case for an int identifier: with 5 constants both checks pass and the byte type wins;
    // with 100 it stops at short; with 5000 the int type stays.
    if (Integer.TYPE.getName().equals(typeName)) {

      if (values.length < 3276) {
        this.minimalHibernateType = GenericEnumUserType.HIBERNATE_TYPE_SHORT;
      }

      if (values.length < 12) {
        this.minimalHibernateType = GenericEnumUserType.HIBERNATE_TYPE_BYTE;
      }
    }

    // Resolve the valueOfMethod
    this.valueOfMethodName = parameters.getProperty(GenericEnumUserType.PARAM_VALUEOF_METHOD, GenericEnumUserType.DEFAULT_VALUEOF_METHOD_NAME);
    if (this.valueOfMethodName == null) {
      throwMissingParameterException(GenericEnumUserType.PARAM_VALUEOF_METHOD);
    }
    try {
      // getDeclaredMethod finds only methods declared on the enum class itself whose single
      // parameter is exactly identifierType, such as valueOf(String) when the identifier comes
      // from name().
      this.valueOfMethod = this.enumClass.getDeclaredMethod(this.valueOfMethodName, this.identifierType);

    } catch (Exception e) {
      throw new MappingException("Failed to obtain valueOfMethod: " + this.valueOfMethodName, e);
    }
  }

  @Override
  public Object toPersistent(Object object) {

    if (isNull(object)) {
      return null;
    }
    try {
      // Any reflection failure, including an exception thrown by the identifier method, is wrapped
      // in a MappingException that names the method and the enum class.
      return this.identifierMethod.invoke(object);

    } catch (Exception e) {
      String msg = "Exception while invoking identifierMethod ''{0}'' of enumeration class ''{1}''";
      msg = MessageFormat.format(msg, this.identifierMethod.getName(), this.enumClass);
      throw new MappingException(msg, e);
    }
  }

  @Override
  public Object fromPersistent(Object persistent) {

    if (persistent == null) {
      return null;
    }
    try {
      // If the lookup method throws, for example valueOf given an unknown name, the error is
      // wrapped in a HibernateException.
      return this.valueOfMethod.invoke(this.anyEnumConstant, persistent);

    } catch (Exception e) {
      throw new HibernateException("Exception while invoking method '" + this.valueOfMethodName + "' of " + "enumeration class '" + this.enumClassName + "'", e);
    }
  }

}

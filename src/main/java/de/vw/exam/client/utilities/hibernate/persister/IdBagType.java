/*
 * Custom collection type that has Hibernate create and wrap IdBagImpl instances for a mapped
 * collection and answers element queries on them. contains and indexOf expect an IdBagImpl, while
 * getElementsIterator also accepts any plain Collection. replaceElements rebuilds a target
 * collection from an original during a merge.
 */
package de.vw.exam.client.utilities.hibernate.persister;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.type.Type;
import org.hibernate.usertype.UserCollectionType;

public class IdBagType implements UserCollectionType {

  @SuppressWarnings("unchecked")
  public boolean contains(Object collection, Object entity) {
    IdBagImpl bag = (IdBagImpl) collection;
    return bag.contains(entity);
  }

  @SuppressWarnings("unchecked")
  public Iterator getElementsIterator(Object collection) {
    // An IdBagImpl iterates its entries through its own persister; any other value is cast to
    // Collection, so a value that is not a collection throws ClassCastException.
    if (collection instanceof IdBagImpl) {
      IdBagImpl bag = (IdBagImpl) collection;
      return bag.entries(bag.persister);
    }
    Collection coll = (Collection) collection;
    return coll.iterator();
  }

  @SuppressWarnings("unchecked")
  public Object indexOf(Object collection, Object entity) {
    IdBagImpl bag = (IdBagImpl) collection;
    return bag.indexOf(entity);
  }

  @SuppressWarnings("unchecked")
  public Object instantiate(int anticipatedSize) {
    // anticipatedSize is not used.
    return new IdBagImpl();
  }

  @SuppressWarnings("unchecked")
  public PersistentCollection instantiate(SessionImplementor session, CollectionPersister persister) throws HibernateException {
    return new IdBagImpl(session, persister);
  }

  @SuppressWarnings("unchecked")
  public PersistentCollection wrap(SessionImplementor session, Object collection) {
    return new IdBagImpl(session, (Collection) collection);
  }

  @SuppressWarnings("unchecked")
  public Object replaceElements(Object original, Object target, CollectionPersister persister, Object owner, Map copyCache, SessionImplementor session) throws HibernateException {

    Collection result = (Collection) target;
    result.clear();

    // The element type comes from the factory's persister for this collection's role, so each
    // element is replaced according to its mapped type.
    Type elemType = session.getFactory().getCollectionPersister(persister.getRole()).getElementType();

    Iterator iter = ((Collection) original).iterator();
    while (iter.hasNext()) {
      // Each element is replaced with a null target, and the results are added in the original's
      // iteration order into the target emptied above.
      result.add(elemType.replace(iter.next(), null, session, owner, copyCache));
    }

    if (original instanceof PersistentCollection) {
      if (result instanceof PersistentCollection) {
        // When the original persistent collection is clean, the rebuilt target is marked clean as
        // well, so the clear and re-add above do not on their own count as a change.
        if (!((PersistentCollection) original).isDirty()) {
          ((PersistentCollection) result).clearDirty();
        }
      }
    }

    return result;
  }
}

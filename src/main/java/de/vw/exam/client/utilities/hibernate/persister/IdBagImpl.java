/*
 * A persistent identifier bag that keeps the collection persister it was created with in a
 * package-visible field. The field is transient, so it is null after deserialization, and the
 * no-argument and wrapping constructors leave it null.
 */
package de.vw.exam.client.utilities.hibernate.persister;

import java.util.Collection;

import org.hibernate.collection.PersistentIdentifierBag;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.persister.collection.CollectionPersister;

/**
 * A {@link PersistentIdentifierBag} that remembers its persister.
 */
public class IdBagImpl extends PersistentIdentifierBag {

	private static final long serialVersionUID = 1L;

	transient CollectionPersister persister;

	public IdBagImpl() {
	}

	public IdBagImpl(SessionImplementor session, CollectionPersister persister) {
		super(session);
		this.persister = persister;
	}

	public IdBagImpl(SessionImplementor session, Collection<?> coll) {
		super(session, coll);
	}
}

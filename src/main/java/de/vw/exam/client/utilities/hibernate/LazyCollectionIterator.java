package de.vw.exam.client.utilities.hibernate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Iterator working like any other iterator except it allows
 * restarting. This can be used to encapsulate access to
 * dynamic collections such as Hibernate Sets.
 * 
 * <p>
 * NOTE: the iterator is not thread save nor fail-fast.
 * if the underlying collection changes, it doesn't imply 
 * any changes upon the iterator and doesn't cause 
 * ConcurrentModificationExceptions
 *
 */
public final class LazyCollectionIterator<E>
implements Iterator<E>
{
	
	private Collection<E> collection = null;
	
	private Iterator<E> originIterator = null;
	
	private Iterator<E> iterator = null;
	
	
	/**
	 * Built on first use. An origin iterator is drained once into an ArrayList, so later passes
	 * after reset() replay this copy instead of the exhausted origin.
	 */
	private Iterator<E> getIterator()
	{
		if(iterator == null)
		{
			if(collection == null)
			{
				collection = new ArrayList<E>();
				while(originIterator.hasNext())
				{
					collection.add(originIterator.next());
				}
			}
			iterator = collection.iterator();
		}
		return iterator;
	}
	
	/**
	 * wraps an iterator whose elements are copied on first access.
	 * 
	 * @param originIterator the iterator to wrap
	 */
	public LazyCollectionIterator(Iterator<E> originIterator)
	{
		this.originIterator = originIterator;
	}

	/**
	 * wraps an existing collection.
	 * 
	 * @param collection the collection to wrap
	 */
	public LazyCollectionIterator(Collection<E> collection)
	{
		// Not copied: a pass started after reset() sees later changes to this collection.
		this.collection = collection;
	}
	
	
	/**
	 * restarts the iteration at the first element.
	 */
	public void reset()
	{
		// Only the position is dropped; the collected elements are kept.
		iterator = null;
	}
	
	/**
	 * returns the number of elements. If only an origin
	 * iterator was given, its elements are collected first.
	 * 
	 * @return the size (number of elements) in this collection
	 */
	public int size()
	{
		if(collection == null)
		{
			// Forces the origin iterator to be drained so the element count is known.
			getIterator();
		}
		return collection.size();
	}

	/**
	 * 
	 * @see java.util.Iterator#hasNext()
	 */
    @Override
    public boolean hasNext()
	{
		return getIterator().hasNext();
	}
	
    /**
     * @see java.util.Iterator#next()
     */
    @Override
    public E next()
	{
		return getIterator().next();
    }

	/**
	 * 
	 * @see java.util.Iterator#remove()
	 */
    @Override
    public void remove()
	{
	    // Removal is never supported, for either constructor.
	    throw new UnsupportedOperationException();
	}

}

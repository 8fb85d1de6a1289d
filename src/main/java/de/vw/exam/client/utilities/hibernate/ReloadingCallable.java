package de.vw.exam.client.utilities.hibernate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.HibernateException;

public class ReloadingCallable
implements SessionCallable<List<IEntity>>
{
	
	/**
	 * Counted by size() and cleared by call(); only inputMap is filled by the add methods.
	 */
	Set<String> inputSet = new HashSet<String>();
	
	Map<Class<? extends IEntity>, List<IEntity>> inputMap = new HashMap<Class<? extends IEntity>, List<IEntity>>();

	
	public <T extends IEntity> void add(Class<? extends T> cls, T object)
	{
		// Null class or null object are silently ignored. The same object added twice is reloaded
		// twice.
		if (cls != null && object != null)
		{ // ignore otherkind of arguments 
			// Grouped by the given class, which session.get() later uses, so it must be a class
			// the session can load.
			List<IEntity> list = inputMap.get(cls);
			if (list == null)
			{
				list = new ArrayList<IEntity>();
				inputMap.put(cls, list);
			}
			list.add(object);
		}
	}

	public <T extends IEntity> void add(Class<? extends T> cls, Collection<T> list)
	{
		if (cls != null && list != null)
		{ // ignore otherkind of arguments 
			for(T object : list)
			{
				add(cls, object);
			}
		}
	}

	public <T extends IEntity> void add(Class<? extends T> cls, T[] array)
	{
		if (cls != null && array != null)
		{ // ignore otherkind of arguments 
			for(T object : array)
			{
				add(cls, object);
			}
		}
	}
	
	public int size()
	{
		// Counts duplicates, so this is an upper bound on the size of call()'s result.
		int size = inputSet.size();
		for(List<IEntity> list : inputMap.values())
		{
			size += list.size();
		}
		return size;
	}
	
	/**
	 * Reloads all added entities in the given session. Entities which
	 * are no longer found are skipped. The added input is cleared afterwards.
	 * 
	 * @see de.vw.exam.client.utilities.hibernate.SessionCallable#call(de.vw.exam.client.utilities.hibernate.DbSession)
	 */
	@Override
	public List<IEntity> call(DbSession session)
			throws HibernateException
	{
		/* First compute the total number of added elements to size the
		 * result list. The inputs will be cleared afterwards. */
		int size = size();
		List<IEntity> result = new ArrayList<IEntity>(size);
		// Results come out grouped by class in HashMap order, not in the order they were added.
		for(Map.Entry<Class<? extends IEntity>, List<IEntity>> entry : inputMap.entrySet())
		{
			Class<? extends IEntity> key = entry.getKey();
			List<IEntity> list = entry.getValue();
			for(IEntity entity : list)
			{
				IEntity obj = session.get(key, entity.getId());
				// Entities no longer found are dropped, so the result may be shorter than size().
				if (obj != null)
				{
					result.add(obj);
				}
			}
		}
		// Reached only if every get succeeded; after an exception the inputs stay in place for
		// another call.
		inputSet.clear();
		inputMap.clear();
		return result;
	}

}

package de.vw.exam.client.utilities.hibernate;

import de.vw.exam.client.utilities.hibernate.internal.Log;
import de.vw.exam.client.utilities.util.log.Logger;
import de.vw.exam.client.utilities.util.log.TraceLevel;
import de.vw.exam.shared.common.util.datatypes.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.Assert;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.Configurable;
import org.hibernate.id.IdentifierGeneratorFactory;
import org.hibernate.id.PersistentIdentifierGenerator;
import org.hibernate.id.TableGenerator;
import org.hibernate.mapping.Table;
import org.hibernate.type.Type;
import org.hibernate.util.PropertiesHelper;

/**
 * A hi/lo id generator which shares one generator among all tables
 * configured with the same generator settings on the same connection.
 */
public class SharedTableHiLoGenerator
implements PersistentIdentifierGenerator, Configurable
{

	protected static final String EMPTY_STRING = ""; //$NON-NLS-1$
	
	final static Logger LOG = Log.logger();

	final static TraceLevel LVL = Log.tracer().getLevel("/debug/TraceIdGeneratorLEVEL"); //$NON-NLS-1$
	
	/**
	 * One instance exists per distinct generator key on a connection. All tables whose
	 * configuration yields the same key draw ids from its single generator, so their ids cannot
	 * collide.
	 */
	public static final class GeneratorInfo
	{
		protected TableHiLoGenerator generator;
		
		/** the id last generated */
        private volatile Serializable lastIdGenerated;

		/**
		 * the target id columns (lower case) mapped to the tables which
		 * share this generator.
		 */
		protected final Map<String, List<String>> idsAndTables = new HashMap<String, List<String>>();

		public TableHiLoGenerator getGenerator()
		{
			return generator;
		}
		
		/**
         * Generate a new identifier from the given values.
         * Delegates to the owned generator and remembers
         * the generated id.
         * 
		 * @param session a {@link SessionImplementor} instance
		 * @param object a related object
		 * @return the ID
		 * @throws HibernateException any exception during ID generation
		 */
		public Serializable generate(SessionImplementor session, Object object)
		{
			Serializable nextId = generator.generate(session, object);
			// Volatile, so other threads reading getLastIdGenerated() see the most recent id.
			lastIdGenerated = nextId;
			return nextId;
		}

		public Serializable getLastIdGenerated() { return lastIdGenerated; }

		/**
		 * Ids per hi value. With the default max_lo of 32767 this is 32768.
		 */
		public int getFactor()
		{
			return generator.maxLo+1;
		}
		
		/**
		 * @return the generators query string
		 */
        public String getQuery() { return generator.query; }

		/**
		 * @see #idsAndTables
		 * 
		 * @return the id's and their tables covered by the generator saved in this instance
		 */
		public Map<String, List<String>> getIdsAndTables()
		{
			return idsAndTables;
		}

		@Override
		public String toString()
		{
			return new StringBuilder().append(super.toString())
					.append(" Generator=").append(generator.toString()).append(" IdsAndTables=").append(idsAndTables).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}

	/**
	 * A hi/lo generator which fetches its hi values through the
	 * Hibernate {@link TableGenerator}.
	 */
	public static class TableHiLoGenerator
	extends TableGenerator
	{

		public static final String MAX_LO = "max_lo"; //$NON-NLS-1$

		/** identifiers are generated as this "next hi value" multiplied 
		 * with (maxLo+1) plus a counter (0..maxLo) */
		public long hi;

		/** the counter value added to {@link #hi} */
		public int lo;

		/** capacity of one hi-value */
		public int maxLo;

		/** name of table where the next 'next hi value' is saved */
		public String tableName;

		/** name of column where the next 'next hi value' is saved */
		public String columnName;
		
		/**
		 * The query which reads the hi value from the database.
		 */
		public String query;
		
		private volatile Class<?> returnClass;

		protected String key;
		
		public TableHiLoGenerator()
		{
			if (TraceLevel.DEBUG.includedBy(LVL))
			{
				LOG.debug("Created ID Generator \"", toString(), "\"");  //$NON-NLS-1$//$NON-NLS-2$
			}
		}

		/**
		 * Configure this generator
		 * @param type a type
		 * @param params a Map of parameters for this generator instance
		 * @param dialect the database dialect related to the application
		 */
		@Override
		public void configure(Type type, Properties params, Dialect dialect)
		{
			super.configure(type, params, dialect);

			
			// Parse out the name of the table we are going to store our
			// 'next hi' value in.
			tableName = PropertiesHelper.getString("table", params, "hibernate_unique_key"); //$NON-NLS-1$ //$NON-NLS-2$

			// Parse out the name of the column that stores the hi value
			// we use
			columnName = PropertiesHelper.getString("column", params, "next_hi"); //$NON-NLS-1$ //$NON-NLS-2$

			// Define the name of the schema and catalog that stored the
			// 'next hi' value table in.
			String schemaName = params.getProperty(PersistentIdentifierGenerator.SCHEMA);
			String catalogName = params.getProperty(PersistentIdentifierGenerator.CATALOG);

			// If the table name is not already qualified, and we have schema or
			// catalog name defined,
			// then qualify the full table name.
			if (tableName.indexOf('.') < 0)
			{
				// Qualifies the name only if it carries no dot; an already qualified name is kept
				// as given.
				tableName = Table.qualify(catalogName, schemaName, tableName);
			}

			// Generate a SQL statement that can be used to fetch/generate
			// the 'next hi' value we should use.
			query = new StringBuilder().append("select ") //$NON-NLS-1$
					.append(columnName).append(" from ") //$NON-NLS-1$
					.append(dialect.appendLockHint(LockMode.UPGRADE, tableName))
					.toString();

			// Parse out the max lo value, which defines how much capacity
			// each hibernate_unique_key value gets
			maxLo = PropertiesHelper.getInt(MAX_LO, params, Short.MAX_VALUE); 
			lo = maxLo + 1; // forces fetching a hi value on first use

			// Grab the actual return class. This is used later for conversion
			returnClass = type.getReturnedClass();

		}

		@Override
		public synchronized Serializable generate(SessionImplementor session, Object obj)
				throws HibernateException
		{
			// With max_lo below 1, every id is a fresh table value. A value of 0 is skipped by
			// fetching once more, in the same way the hi/lo branch never returns 0.
			if (maxLo < 1)
			{
				// keep the behavior consistent even for boundary usages
				long val = ((Number) super.generate(session, obj)).longValue();
				if (val == 0)
				{
					val = ((Number) super.generate(session, obj)).longValue();					
				}
				return IdentifierGeneratorFactory.createNumber(val, returnClass);
			}
			else
			{
				// Once lo exceeds maxLo, the current block is used up and a new hi value is
				// fetched.
				if (lo > maxLo)
				{
					if (TraceLevel.DETAIL.includedBy(LVL))
					{
						LOG.detail("ID Generator needs new hi value ", String.valueOf(lo), " for \"", toString(), "\"");  //$NON-NLS-1$//$NON-NLS-2$
					}

					long hival = ((Number)super.generate(session, obj)).longValue();
					
					// Example with max_lo 3 (factor 4): hi value 0 gives ids 1, 2, 3 with 0
					// skipped; hi value 1 gives ids 4 to 7; hi value 2 gives ids 8 to 11.
					lo = (hival == 0) ? 1 : 0;
					hi = hival * (maxLo+1);

					if (TraceLevel.DETAIL.includedBy(LVL))
					{
						LOG.detail("new hi value: ", String.valueOf(hival), " for \"", toString(), "\"");   //$NON-NLS-1$//$NON-NLS-2$
					}
				}

				// The method is synchronized, so concurrent callers sharing this generator get
				// distinct ids.
				long result = hi + lo++;
				if (TraceLevel.DETAIL.includedBy(LVL))
				{
					LOG.detail("ID Generator returns ", String.valueOf(result), " for \"", toString(), "\"");   //$NON-NLS-1$//$NON-NLS-2$
				}
				return IdentifierGeneratorFactory.createNumber(result, returnClass);
			}
		}

		public synchronized void resetTo(long nextId)
		{
			Assert.isTrue(nextId >= 0, "Cannot reset < 0"); //$NON-NLS-1$

			// nothing to reset when hi/lo is disabled
			if (maxLo < 1)
			{
				return;
			}
			
			if (TraceLevel.INFO.includedBy(LVL))
			{
				LOG.info("ID Generator reset to ", String.valueOf(nextId), " for \"", toString(), "\"");   //$NON-NLS-1$//$NON-NLS-2$
			}
			
			// Example with max_lo 3: nextId 10 gives hi 8 and lo 2, so the next id is 10. The
			// table value is not changed, so the next block fetch continues from the table.
			hi = nextId / (maxLo + 1) * (maxLo + 1);
			lo = (int) (nextId % (maxLo + 1));
		}

		@Override
		public String toString()
		{
			// Includes the key so that log lines can tell shared generators apart.
			return new StringBuilder().append(super.toString()).append(' ').append(key).toString();
		}

	}

	// the shared generator info used by this instance
	private GeneratorInfo mine;

	/** the generators saved and valid for one connection */
	private static final WeakHashMap<DbConnection, Map<String, GeneratorInfo>> SHARED = new WeakHashMap<DbConnection, Map<String, GeneratorInfo>>();
	/** the connection and generators per thread which are not yet put into {@link #SHARED} */
	private static final Map<Thread, Pair<DbConnection, Map<String, GeneratorInfo>>> INITIALIZING =	Collections.synchronizedMap(new WeakHashMap<Thread, Pair<DbConnection, Map<String, GeneratorInfo>>>());

	
	/**
	 * Starts collecting the generators for the given connection on the
	 * current thread. Called with {@code null}, the collected generators
	 * are published for the connection.
	 * 
	 * @return {@code false} if the connection is already being built or there was nothing to finish
	 */
	public static boolean buildingSessionFactoryFor(DbConnection connection)
	{
		Thread currentThread = Thread.currentThread();
		Pair<DbConnection, Map<String, GeneratorInfo>> data = INITIALIZING.get(currentThread);
		if (connection != null)
		{
			if (data == null)
			{
				data = new Pair<DbConnection, Map<String, GeneratorInfo>>(null, null); // value to be set last
				INITIALIZING.put(currentThread, data);
			}
			// A repeated call for the connection already being collected keeps its map.
			if (data.t1 == connection)
			{ // same connection under init, nothing to do
				return false;
			}
			if (TraceLevel.DETAIL.includedBy(LVL))
			{
				String msg = "Start building SharedTableHiLoGenerator for "; //$NON-NLS-1$
				LOG.detail(msg, connection.toString());
			}
			// A different connection starts a fresh map. Anything collected for the previous
			// connection on this thread is dropped unpublished.
			data.t1 = connection;
			data.t2 = new HashMap<String, GeneratorInfo>();
		}
		else
		{
			if (data == null) // nothing to do this thread here
			{
				return false;
			}
			if (data.t1 == null) // nothing in process
			{
				return false;
			}
			if (TraceLevel.DETAIL.includedBy(LVL))
			{
				LOG.detail("Finished building SharedTableHiLoGenerator for \"", String.valueOf(data.t1), "\". Kept generators \"", String.valueOf(data.t2), "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
        	// SHARED is a plain WeakHashMap, so every access locks it. Its entries go away once
        	// the connection is no longer strongly reachable.
        	synchronized (SHARED)
        	{
        		Map<String, GeneratorInfo> map = SHARED.get(data.t1);
        		// The first finished build for a connection wins. A later map for the same
        		// connection is discarded, so the existing generators and their counters stay in
        		// use.
        		if (map == null)
        		{
        			SHARED.put(data.t1, data.t2);
        		}
        	}
        	// Stores null, so any configure on this thread fails its assertion until the next
        	// build starts.
        	INITIALIZING.put(currentThread, null);
		}

		return true;
	}

	/** @param connection the DBConnection this info should be reflected to
	 * @return an unmodifiable view of all GeneratorInfo's found for that connection, an empty collection if not found */
	public static Collection<GeneratorInfo> getGeneratorInfos(DbConnection connection)
	{
		synchronized (SHARED)
		{
			Map<String, GeneratorInfo> infos = SHARED.get(connection);
			if (infos != null)
			{
				// Unmodifiable, but backed by the live map.
				return Collections.unmodifiableCollection(infos.values());
			}
			return Collections.emptySet();
		}
	}
	
	public static void ignoreThisThread(boolean ignore)
	{
		Thread currentThread = Thread.currentThread();
		
		// the value to be set, null clears the entry of this thread
		Pair<DbConnection, Map<String, GeneratorInfo>> data = null;
		
		// The thread gets a pair without a connection. Configure can still collect generators, but
		// buildingSessionFactoryFor(null) sees no connection and never publishes them.
		if (ignore)
		{
			data = new Pair<DbConnection, Map<String, GeneratorInfo>>(null, null); // t1 value to be set last 
			data.t2 = new HashMap<String, GeneratorInfo>();
		}
        
		// With ignore false this stores null, and configure on this thread asserts again.
		INITIALIZING.put(currentThread, data);
	}

	/**
	 * {@inheritDoc}
	 */
	public void configure(Type type, Properties params, Dialect d)
			throws MappingException
	{
		
		// Every instance builds its own generator, but only the first one per key is kept. For the
		// others, the generator only serves to compute the key.
		TableHiLoGenerator gen = new TableHiLoGenerator();
		
		/* As the gen is only used for sql-generating and for
		 * retrieving the next hi, we need to make it's parameters
		 * configured properly.
		 */
		gen.configure(type, params, d);

		//create key for generator map
		String[] sqlCreateStrings = gen.sqlCreateStrings(d);
		Assert.isTrue(sqlCreateStrings.length > 0, "Known to never be empty"); //$NON-NLS-1$
        int maxLo = PropertiesHelper.getInt(TableHiLoGenerator.MAX_LO, params, Short.MAX_VALUE);
		// The key is max_lo, then the first create statement, then the id class, for example
		// "32767 create table ... class java.lang.Long". Tables differing in any of these get
		// separate generators.
		String key = new StringBuilder().append(Integer.toString(maxLo)).append(' ').append(sqlCreateStrings[0]).append(' ').append(type.getReturnedClass()).toString();
		gen.key = key;
		
        Thread currentThread = Thread.currentThread();
        
        Pair<DbConnection, Map<String, GeneratorInfo>> data = INITIALIZING.get(currentThread);
        // Without a prior buildingSessionFactoryFor() or ignoreThisThread(true) on this thread,
        // there is no map to collect the generator into.
        if (data == null)
        {
        	String msg = "forgot to call buildingSessionFactoryFor()"; //$NON-NLS-1$
			Assert.isTrue(false, msg);
			return;
        }
        
		GeneratorInfo info = data.t2.get(key);
		if (info == null)
		{
			info = new GeneratorInfo();

			info.generator = gen;
			
			data.t2.put(key, info);
		}
		// Points at the shared info even when the generator built above was not kept.
		mine = info;
		
		String column = params.getProperty("target_column", EMPTY_STRING); //$NON-NLS-1$
		// Lower-cased, so spellings of the same column that differ only in case map to one entry.
		column = column.toLowerCase();

		String tablesString = params.getProperty("identity_tables", EMPTY_STRING); //$NON-NLS-1$
		// Table names are separated by a comma and a space. A missing or empty property yields one
		// empty name.
		String[] tablesArray = tablesString.split(", "); //$NON-NLS-1$

		// the target column entry, here we would store the keys of identity_tables
		List<String> tables = info.idsAndTables.get(column);
		if (tables == null)
		{
			tables = new ArrayList<String>();
			info.idsAndTables.put(column, tables);
		}
		
		// only add the entries *not* already in there
		for(String table : tablesArray)
		{
			if (!tables.contains(table))
			{
				tables.add(table);
			}
		}
	}
	
    /**
     * Resets the generators of the given connection so that
     * they continue at the given id.
     * 
     * Currently only works if the connection has only ONE generator.
     * 
     * @param connection the connection whose generators are reset
     * @param nextId the next id to generate
     */
    @SuppressWarnings("nls")
	public static void resetTo(DbConnection connection, long nextId)
    {
    	Map<String, GeneratorInfo> infos;
    	synchronized (SHARED)
    	{
    		// The lock covers only the lookup; the generators synchronize their own reset.
    		infos = SHARED.get(connection);
    	}
         
    	if (infos == null)
    	{ // no model related to connection or currently under creation
    		return;
    	}
    	
    	// One nextId applied to several generators would make all of them continue from the same
    	// id.
    	Assert.isTrue(infos.size() <= 1, "Cannot safely resetTo() multiple generators");
    	
    	for (GeneratorInfo info : infos.values())
    	{
    		info.generator.resetTo(nextId);
    	}
    }

	public Serializable generate(SessionImplementor session, Object object)
			throws HibernateException
	{
		// mine is set only by configure, which must run before any id is generated.
		return mine.generate(session, object);
	}

	public Object generatorKey()
	{
		return mine.generator.generatorKey();
	}

	public String[] sqlCreateStrings(Dialect dialect)
			throws HibernateException
	{
		return mine.generator.sqlCreateStrings(dialect);
	}

	public String[] sqlDropStrings(Dialect dialect)
			throws HibernateException
	{
		return mine.generator.sqlDropStrings(dialect);
	}

}

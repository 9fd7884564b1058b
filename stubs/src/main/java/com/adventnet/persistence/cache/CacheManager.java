/* Stand-in for the outside persistence framework's cache (no registry serves it): an in-memory repository of
   values by key, each with the tables it was read from. */
package com.adventnet.persistence.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
	private static final CacheRepository REPOSITORY = new CacheRepository();

	public static CacheRepository getCacheRepository() {
		return REPOSITORY;
	}

	public static class CacheRepository {
		private final Map<Object, Object> values = new ConcurrentHashMap<Object, Object>();
		private final Map<Object, List> tables = new ConcurrentHashMap<Object, List>();

		public void clear() {
			values.clear();
			tables.clear();
		}

		public void addToCache(Object key, Object value, List tableNames) {
			values.put(key, value);
			tables.put(key, tableNames);
		}
	}
}

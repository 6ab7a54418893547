/*
 * Lazily builds one instance per DAO class with its no-argument constructor and caches it; the
 * lock keeps concurrent first calls from making two.
 */
package com.belvilor.android.framework.store.dao;

import java.util.HashMap;
import java.util.Map;

/** 每个 DAO 类一个实例 */
public class DaoManager {
	private static final Map<Class<?>, Object> daos = new HashMap<Class<?>, Object>();

	public static synchronized <T> T getDao(Class<T> clazz) {
		Object dao = daos.get(clazz);
		if (dao == null) {
			try {
				dao = clazz.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException(clazz.getName(), e);
			}
			daos.put(clazz, dao);
		}
		return clazz.cast(dao);
	}
}

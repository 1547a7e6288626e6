/*
 * Wraps a raw ODB handle in the generic DatabaseHandle type, so callers of the storage service can
 * hold it and hand it back.
 */
package com.velledex.common.objectstore;

import app.entity.DatabaseHandle;

import org.neodatis.odb.ODB;

public class ObjectStoreHandleODB implements DatabaseHandle
	{
	private final ODB odb;
	public ObjectStoreHandleODB(final ODB odb)
		{
		this.odb = odb;
		}
	public ODB getOdb() {return odb;}
	}

/*
 * Extends storage with associations: a subject model linked by a verb to one or more object IDs.
 * These are recorded as StorehouseReference values that can be looked up per object and later
 * resolved into the subject's fields.
 */
package com.elsanor.core.persistence;

import com.elsanor.core.data.bean.StorehouseModel;
import com.elsanor.core.data.bean.StorehouseModelID;

import java.util.List;
import java.util.Set;

public interface StorehouseAssociation extends StorehousePersistence
{
  public StorehouseReference associate(StorehouseModel subject, String verb, StorehouseModelID object) throws PersistenceException;
  public StorehouseReference associate(StorehouseModel subject, String verb, List<StorehouseModelID> object) throws PersistenceException;
  public void reconcileAllAssociations() throws PersistenceException;
  public void purgeAllAssociations() throws PersistenceException;
  public Set<StorehouseReference> referencesFor(StorehouseModelID objectID);
  public Set<StorehouseReference> allReferences();
}

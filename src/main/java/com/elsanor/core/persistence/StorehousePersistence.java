/*
 * Contract for a store of models keyed by StorehouseModelID. memorize stores a model, recall and
 * recognizes look models up singly or by list, forget removes one model, and purge clears the
 * store. The interface extends Serializable, so implementations are declared serializable.
 */
package com.elsanor.core.persistence;

import com.elsanor.core.data.bean.StorehouseModel;
import com.elsanor.core.data.bean.StorehouseModelID;

import java.io.Serializable;
import java.util.List;

public interface StorehousePersistence extends Serializable
{
  public String getID();
  public StorehouseModelID memorize(StorehouseModel  model)  throws PersistenceException;
  public StorehouseModel   recall(StorehouseModelID model)  throws PersistenceException;
  public List<StorehouseModel>   recall(List<StorehouseModelID> id)  throws PersistenceException;
  public boolean recognizes(StorehouseModelID model) throws PersistenceException;
  public boolean recognizes(List<StorehouseModelID> id) throws PersistenceException;
  public StorehouseModel forget(StorehouseModelID model) throws PersistenceException;
  public StorehouseModel forget(StorehouseModel   model) throws PersistenceException;
  public void purge() throws PersistenceException;
}

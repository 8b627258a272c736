/*
 * Wraps another StorehousePersistence and serializes the single-model calls by making them
 * synchronized on this wrapper. The list forms of recall and recognizes pass through without the
 * lock, so they can run alongside locked calls.
 */
package com.elsanor.core.persistence;

import com.elsanor.core.data.bean.StorehouseModel;
import com.elsanor.core.data.bean.StorehouseModelID;

import java.util.List;

public class PersistenceSynced implements StorehousePersistence
{
  private final StorehousePersistence internal;
  
  /**
   * The wrapped store is locked only through this object, so other holders of it bypass the lock.
   */
  public PersistenceSynced(StorehousePersistence internal)
  {
    this.internal = internal;
  }
  
  public synchronized String getID()
  {
    return this.internal.getID();
  }
  
  public synchronized StorehouseModelID memorize(StorehouseModel model) throws PersistenceException
  {
    return this.internal.memorize(model);
  }
  
  public synchronized StorehouseModel recall(StorehouseModelID model) throws PersistenceException
  {
    return this.internal.recall(model);
  }
  
  public synchronized StorehouseModel forget(StorehouseModelID model) throws PersistenceException
  {
    return this.internal.forget(model);
  }
  
  public synchronized StorehouseModel forget(StorehouseModel model) throws PersistenceException
  {
    // Passes the model to the wrapped store's own forget(StorehouseModel) rather than extracting
    // its ID here.
    return this.internal.forget(model);
  }
  
  public synchronized void purge() throws PersistenceException
  {
    this.internal.purge();
  }  
  
  public List<StorehouseModel> recall(List<StorehouseModelID> id) throws PersistenceException
  {
    return this.internal.recall(id);
  }
  
  public boolean recognizes(StorehouseModelID modelID) throws PersistenceException
  {
    return this.internal.recognizes(modelID);
  }
  
  public boolean recognizes(List<StorehouseModelID> id) throws PersistenceException
  {  
    return this.internal.recognizes(id);
  }
}

/*
 * Keeps models in memory in a two-level map from model type to ID to model. Every lookup goes
 * through modelMapFor, which creates the inner map for a type on first use, so even recall or
 * recognizes of an unknown type leaves an empty entry behind. Each public method times itself with
 * a StopWatch and logs the elapsed time at debug level in a finally block, so timing is logged on
 * exceptions too. The class has no locking of its own; PersistenceSynced can wrap it.
 */
package com.elsanor.core.persistence;

import com.elsanor.core.data.bean.StorehouseModel;
import com.elsanor.core.data.bean.StorehouseModelID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import llc.ufwa.util.StopWatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistenceSimplex implements StorehousePersistence
{
  private static final Logger           logger = LoggerFactory.getLogger(PersistenceSimplex.class);
  private final        String                      ID;
  /**
   * The outer key is StorehouseModelID.getType(), and the inner key is getID().
   */
  private final        Map<String, Map<String, StorehouseModel>> map;
  
  public PersistenceSimplex(String ID)
  {
    this.ID  = ID;
    this.map = new HashMap();
  }
  
  private Map<String, StorehouseModel> modelMapFor(StorehouseModelID modelID)
  {
    Map<String, StorehouseModel> map = this.map.get(modelID.getType());
    
    if(map == null)
    {
      map = new HashMap();
      this.map.put(modelID.getType(), map);
    }
    
    return map;
  }
  
  public String getID()
  {
    return this.ID;
  }
  
  public StorehouseModelID memorize(StorehouseModel model) throws PersistenceException
  {
    StopWatch l = new StopWatch();
    l.start();
    StorehouseModelID modelID = null;
    try
    {    
      modelID = model.getModelID();
      
      // Null or empty IDs are rejected, so memorize never stores a model under an empty key.
      if(modelID == null || modelID.getID().isEmpty()) throw new PersistenceException("model ID is null or empty");
      
      Map<String, StorehouseModel> map     = modelMapFor(modelID);
      String                       modelId = modelID.getID();
      
      // If the ID is known and holds the same instance, compared by identity, the method returns
      // early. A different instance under that ID replaces the stored one.
      if(recognizes(modelID))
      {
        logger.info("memorizing an already memorized model: " + modelID);
        
        if(map.get(modelId) == model) return modelID;
      }
      
      map.put(modelId, model);
    }
    finally
    {
      logger.debug("memorize " + l.getTime());
    }
    
    return modelID;
  }
  
  public StorehouseModel recall(StorehouseModelID modelID) throws PersistenceException
  {
    StopWatch l = new StopWatch();
    l.start();
    try
    {          
      return modelMapFor(modelID).get(modelID.getID());
    }
    finally
    {
      logger.debug("recall 1 " + l.getTime());
    }
  }
  
  /**
   * Missing models are skipped, so the result can be shorter than the input and positions need not
   * line up. For example, IDs [a, b, c] with b unknown give [model a, model c].
   */
  public List<StorehouseModel> recall(List<StorehouseModelID> id) throws PersistenceException
  {
    StopWatch l = new StopWatch();
    l.start();
    try
    {    
      List<StorehouseModel> models = new ArrayList();
      
      for(StorehouseModelID modelId : id)
      {
        StorehouseModel model = recall(modelId);
        if(model != null) models.add(model);
      }
      
      return models;
    }
    finally
    {
      logger.debug("recall 2 " + l.getTime());
    }
  }
  
  public boolean recognizes(StorehouseModelID modelID) throws PersistenceException
  {
    StopWatch l = new StopWatch();
    l.start();
    try
    {
      return modelMapFor(modelID).containsKey(modelID.getID());
    }
    finally
    {
      logger.debug("recognizes 1 " + l.getTime());
    }
  }
  
  /**
   * Stops at the first unknown ID and returns false; an empty list returns true.
   */
  public boolean recognizes(List<StorehouseModelID> id) throws PersistenceException
  {
    StopWatch l = new StopWatch();
    l.start();
    try
    {      
      for(StorehouseModelID modelId : id)
      {
        if(!recognizes(modelId)) return false;
      }
      
      return true;
    }
    finally
    {
      logger.debug("recognizes 2 " + l.getTime());
    }
  }

  public StorehouseModel forget(StorehouseModelID modelID) throws PersistenceException
  {
    StopWatch l = new StopWatch();
    l.start();
    try
    {    
      // Returns the removed model, or null when none was stored under that ID.
      return this.modelMapFor(modelID).remove(modelID.getID());
    }
    finally
    {
      logger.debug("forget 1 " + l.getTime());
    }
  }

  public StorehouseModel forget(StorehouseModel model) throws PersistenceException
  {
    StopWatch l = new StopWatch();
    l.start();
    try
    {    
      return forget(model.getModelID());
    }
    finally
    {
      logger.debug("forget 1 " + l.getTime());
    }
  }

  public void purge() throws PersistenceException
  {
    StopWatch l = new StopWatch();
    l.start();
    try
    {    
      this.map.clear();
    }
    finally
    {
      logger.debug("forget 1 " + l.getTime());
    }
  }
}

/*
 * Wraps a StorehousePersistence and adds a registry of references from subject models to object
 * IDs, so that object fields can be filled in later. Storage calls pass straight to the wrapped
 * store. associate records a reference under each object ID in referenceMap, and
 * reconcileAllAssociations resolves every recorded reference against this store. forget and purge
 * drop registry entries along with the stored models, and every direct access to referenceMap sits
 * in a synchronized method.
 */
package com.elsanor.core.persistence;

import com.elsanor.core.data.bean.StorehouseModel;
import com.elsanor.core.data.bean.StorehouseModelID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssociatedPersistence implements StorehouseAssociation
{
  private final StorehousePersistence                    internal;
  /**
   * Keys are object IDs, and each set holds the references pointing at that object, so a
   * multi-object reference sits in several sets.
   */
  private final Map<StorehouseModelID,Set<StorehouseReference>> referenceMap;
  
  public AssociatedPersistence(StorehousePersistence internal)
  {
    this.internal     = internal;
    this.referenceMap = new HashMap();
  }

  public String getID()
  {
    return internal.getID();
  }

  public StorehouseModelID memorize(StorehouseModel model) throws PersistenceException
  {
    return internal.memorize(model);
  }

  public StorehouseModel recall(StorehouseModelID model) throws PersistenceException
  {
    return internal.recall(model);
  }
  
  public List<StorehouseModel> recall(List<StorehouseModelID> id)
      throws PersistenceException
  {
    return internal.recall(id);
  }
  
  public boolean recognizes(StorehouseModelID model) throws PersistenceException
  {
    return internal.recognizes(model);
  }
  
  public boolean recognizes(List<StorehouseModelID> id)
      throws PersistenceException
  {
    return internal.recognizes(id);
  }

  public synchronized StorehouseModel forget(StorehouseModelID model) throws PersistenceException
  {
    // Only the entry keyed by this ID as an object is dropped; references whose subject is this
    // model stay in other sets.
    this.referenceMap.remove(model);
    return internal.forget(model);
  }
  
  public StorehouseModel forget(StorehouseModel model)
      throws PersistenceException
  {
    return forget(model.getModelID());
  }

  public synchronized void purge() throws PersistenceException
  {
    this.referenceMap.clear();
    internal.purge();
  }
  
  public StorehouseReference associate(StorehouseModel   subject,
                                       String            verb,
                                       StorehouseModelID objectID) throws PersistenceException
  {
    // The subject is stored first if absent, so that resolve later recognizes it by ID.
    if(!recognizes(subject.getModelID())) memorize(subject);
    
    StorehouseReference reference = new StorehouseReference(subject, verb, objectID);
    
    Set<StorehouseReference> references = referencesFor(objectID);
    // A null set means the object ID was null or empty. The reference is then returned but not
    // recorded.
    if(references != null) references.add(reference);
    
    return reference;
  }

  public StorehouseReference associate(StorehouseModel                      subject,
                                       String                               verb,
                                       List<StorehouseModelID> objectIDs) throws PersistenceException
  {
    if(!recognizes(subject.getModelID())) memorize(subject);
    
    StorehouseReference reference = new StorehouseReference(subject, verb, objectIDs);
    
    for(StorehouseModelID objectID : objectIDs)
    {
      Set<StorehouseReference> references = referencesFor(objectID);
      if(references != null) references.add(reference);
    }
    
    return reference;
  }

  /**
   * allReferences returns a fresh copy taken under the lock. Resolving therefore runs without
   * holding the lock, and a reference filed under several object IDs is resolved once.
   */
  public void reconcileAllAssociations() throws PersistenceException
  {
    for(StorehouseReference reference : allReferences())
    {
      reference.resolve(this);
    }
  }

  public synchronized void purgeAllAssociations() throws PersistenceException
  {
    this.referenceMap.clear();
  }
  
  public synchronized Set<StorehouseReference> referencesFor(StorehouseModelID objectID)
  {
    // Null or empty IDs get no entry and yield null. Otherwise a missing set is created and
    // stored, so the returned set is live and adds to it go into the registry.
    if(objectID == null || objectID.getID().isEmpty()) return null;
    
    Set<StorehouseReference> references = this.referenceMap.get(objectID);
    
    if(references == null)
    {
      references = new HashSet();
      this.referenceMap.put(objectID, references);
    }
    
    return references;
  }

  public synchronized Set<StorehouseReference> allReferences()
  {
    Set allReferences = new HashSet();
    
    for(Set<StorehouseReference> references : this.referenceMap.values())
    {
      allReferences.addAll(references);
    }
    
    return allReferences;
  }
}

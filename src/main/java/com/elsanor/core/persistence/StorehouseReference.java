/*
 * Records that a subject model links through a verb to one object ID or to a list of them, and can
 * later write the linked objects into the subject. The verb is the name of a field on the
 * subject's class; resolve recalls subject and objects from a store and sets that field by
 * reflection. Equality covers subject ID, verb and object IDs, so identical links collapse into
 * one entry in hash sets.
 */
package com.elsanor.core.persistence;

import com.elsanor.core.data.bean.StorehouseModel;
import com.elsanor.core.data.bean.StorehouseModelID;

import java.lang.reflect.Field;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorehouseReference
{
  private static final Logger logger = LoggerFactory.getLogger(StorehouseReference.class);
  
  private final StorehouseModelID subjectID;
  private final String      verb;
  private final StorehouseModelID objectID;
  private final List<StorehouseModelID> objectIDs;
  /**
   * True for the single-object constructor; it selects the branch resolve takes, and exactly one
   * of objectID and objectIDs is non-null.
   */
  private final boolean     single;
  
  public StorehouseReference(StorehouseModel subject, String verb, StorehouseModelID objectID)
  {
    if(subject == null) throw new IllegalArgumentException("subject is null");
    if(verb == null)    throw new IllegalArgumentException("verb is null");
    if(objectID == null) throw new IllegalArgumentException("objectID is null");
    
    // An empty object ID is accepted and only logged; AssociatedPersistence files such a reference
    // under no object.
    if(objectID.getID().isEmpty()) logger.debug("modelID is empty: " + subject.getModelID() + ", " + verb);
    
    this.subjectID  = subject.getModelID();
    this.verb       = verb;
    this.objectID   = objectID;
    this.objectIDs  = null;
    this.single     = true;
  }
  
  public StorehouseReference(StorehouseModel subject, String verb, List<StorehouseModelID> objectIDs)
  {
    if(subject == null) throw new IllegalArgumentException("subject is null");
    if(verb == null)    throw new IllegalArgumentException("verb is null");
    if(objectIDs == null) throw new IllegalArgumentException("objectID is null");
    
    this.subjectID  = subject.getModelID();
    this.verb       = verb;
    this.objectID   = null;
    // The list is kept as given, so later changes by the caller show up here and in hashCode.
    this.objectIDs  = objectIDs;
    this.single     = false;
  }
  
  @SuppressWarnings("RedundantIfStatement")
  @Override
  public boolean equals(Object o)
  {
    if(this == o) return true;
    if(o == null || getClass() != o.getClass()) return false;

    StorehouseReference that = (StorehouseReference) o;

    if(!subjectID.equals(that.subjectID)) return false;
    if(!verb.equals(that.verb))           return false;
    if(objectID != null ? !objectID.equals(that.objectID) : that.objectID != null) return false;
    if(objectIDs != null ? !objectIDs.equals(that.objectIDs) : that.objectIDs != null)
      return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = subjectID.hashCode();
    result = 31 * result + verb.hashCode();
    result = 31 * result + (objectID != null ? objectID.hashCode() : 0);
    result = 31 * result + (objectIDs != null ? objectIDs.hashCode() : 0);
    return result;
  }

  public void resolve(StorehousePersistence store) throws PersistenceException
  {
    if(store == null) throw new IllegalArgumentException("store is null");
    
    // If the store does not know the subject, resolve does nothing.
    if(store.recognizes(subjectID))
    {
      try
      {
        if(single)
        {
          StorehouseModel subject = store.recall(subjectID);
          // If the store returns null for the object, null is written to the field.
          StorehouseModel object  = store.recall(objectID);
          
          // getDeclaredField looks only at fields declared on the subject's runtime class, not at
          // inherited ones.
          Field field = subject.getClass().getDeclaredField(this.verb);
          
          field.setAccessible(true);
          field.set(subject, object);
        }
        else
        {          
          StorehouseModel subject = store.recall(this.subjectID);
          // List recall may drop unknown IDs, so the field can receive a shorter list.
          List<StorehouseModel> objects  = store.recall(objectIDs);

          Field field = subject.getClass().getDeclaredField(this.verb);
          
          field.setAccessible(true);
          field.set(subject, objects);
        }
      }
      catch(NoSuchFieldException | IllegalAccessException e)
      {
        // A verb naming no such field, or a failed set, is logged here and ignored, so resolve
        // does not throw for it.
        logger.debug("error: ", e);
      }
    }
  }
}

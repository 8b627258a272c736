package com.elsanor.core.persistence;

/**
 * A model could not be stored, found or removed by a persistence layer.
 */
public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }
}

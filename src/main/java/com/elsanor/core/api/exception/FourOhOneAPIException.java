/*
 * Checked APIException subtype that has only the implicit no-argument constructor, so it never
 * carries a message or cause.
 */
package com.elsanor.core.api.exception;

public class FourOhOneAPIException extends APIException
{
}

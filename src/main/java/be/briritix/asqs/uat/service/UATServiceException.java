package be.briritix.asqs.uat.service;

/**
 * Thrown when the UAT service refuses a request or cannot complete it.
 */
public class UATServiceException extends Exception
{
  public UATServiceException(String message)
  {
    super(message);
  }
}

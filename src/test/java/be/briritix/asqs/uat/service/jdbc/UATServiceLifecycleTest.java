/*
 * Checks that init() runs only once, that destroy() stops the service from doing further work, and
 * that a JVM system property overrides the connection password.
 */
package be.briritix.asqs.uat.service.jdbc;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class UATServiceLifecycleTest extends AbstractUATServiceTest
{
  @Test
  public void initStartsOnceAndDestroyCloses()
  {
    assertNull(service.getActor("A"));
    try
    {
      service.init();
      fail("second init() accepted");
    }
    catch (UnsupportedOperationException expected)
    {
    }
    service.destroy();
    try
    {
      // Any RuntimeException counts, since the test only requires that a destroyed service refuses
      // work.
      service.getActor("A");
      fail("used after destroy()");
    }
    catch (RuntimeException expected)
    {
    }
  }

  @Test
  public void initAppliesTheConnectionPropertiesOfTheVm()
  {
    service.destroy();
    System.setProperty("iss.hibernate.connection.password", "wrong");
    try
    {
      service = new UATServiceImpl();
      service.init();
      service.getActor("A");
      fail("the password of -Diss.hibernate.connection.password was not used");
    }
    catch (RuntimeException expected)
    {
    }
    finally
    {
      // Cleared in finally so that the overriding password cannot reach tests that start a service
      // later.
      System.clearProperty("iss.hibernate.connection.password");
    }
  }
}

package be.briritix.asqs.uat.service.jdbc;

import be.briritix.asqs.uat.dao.UATServiceDAO;
import be.briritix.asqs.uat.service.Application;
import be.briritix.asqs.uat.service.ContractSummary;
import be.briritix.asqs.uat.service.UATServiceException;
import be.iib.security.Actor;
import be.iib.security.Profile;
import be.iib.security.Service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs each test on a service started as a caller starts it, on a fresh unit database.
 */
public abstract class AbstractUATServiceTest
{
  protected UATServiceImpl service;
  private SessionFactory daoSessionFactory;

  @Before
  public void setUp()
  {
    service = new UATServiceImpl();
    service.init();
  }

  @After
  public void tearDown()
  {
    service.destroy();
    if (daoSessionFactory != null)
    {
      daoSessionFactory.close();
    }
  }

  /** A DAO of its own on the service's database, as another caller of UATServiceDAO builds it. */
  protected UATServiceDAO dao()
  {
    daoSessionFactory = new Configuration().configure("/hibernate/config/hibernate.cfg-unit.xml")
        .setProperty("hibernate.hbm2ddl.auto", "none").buildSessionFactory();
    return new UATServiceDAO(daoSessionFactory);
  }

  protected interface Call
  {
    void run() throws Exception;
  }

  /** Fails unless the call is refused with a UATServiceException whose message holds the text. */
  protected static void expectRefusal(String text, Call call) throws Exception
  {
    try
    {
      call.run();
      fail("Not refused: " + text);
    }
    catch (UATServiceException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains(text));
    }
  }

  /** Contract numbers with their role code, e.g. "100C". */
  protected static List<String> contracts(List<ContractSummary> summaries)
  {
    final List<String> result = new ArrayList<String>();
    for (ContractSummary summary : summaries)
    {
      result.add(summary.getContractNumber() + summary.getContractRole().getCode());
    }
    return result;
  }

  protected static Date daysFromToday(int days)
  {
    return new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000);
  }

  protected void addActor(String issuerId, int type, String... bingoServices)
  {
    service.addActor(issuerId, "S" + issuerId, "INTERNET", type, "Name " + issuerId, "B", new Date(),
        null, Arrays.asList(bingoServices), null, null);
  }

  /** The services of the Actor's profile as sorted "application/name" entries. */
  protected static List<String> services(Actor actor, String profile)
  {
    final List<String> result = new ArrayList<String>();
    for (Service aService : actor.getProfileWithName(profile).getService())
    {
      result.add(aService.getApplication() + "/" + aService.getName());
    }
    Collections.sort(result);
    return result;
  }

  protected static List<String> profiles(Actor actor)
  {
    final List<String> result = new ArrayList<String>();
    for (Profile profile : actor.getProfile())
    {
      result.add(profile.getApplication());
    }
    Collections.sort(result);
    return result;
  }

  /** Actor A with Bingo contracts 100 and 200 (consultation) and 300 (mutation), "boss" its
   * EB_CONNECT superuser and "clerk" a plain role under boss since today. */
  protected void ebConnectActor() throws Exception
  {
    addActor("A", 1, "VEN");
    service.addOpenLdapUser("boss");
    service.addOpenLdapUser("clerk");
    service.setSuperUserForActor("A", "boss", Application.EB_CONNECT);
    service.addUserRole("boss", "clerk", "A", Application.EB_CONNECT, new Date(), null);
    service.updateBingoPermissions("A", Arrays.asList("100", "200"), Arrays.asList("300"));
  }
}

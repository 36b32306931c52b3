/*
 * Exercises Actor storage through the service: how addActor splits service names into an
 * application and a name per profile, which extra services one profile gains, lookups by mask and
 * type, and how completeActor fills a caller's Actor from stored Actors. A DAO built on the same
 * database checks listing, property-path validation and service deletion. Results are read back
 * through services() and profiles() as sorted strings.
 */
package be.briritix.asqs.uat.service.jdbc;

import be.briritix.asqs.uat.dao.UATServiceDAO;
import be.briritix.asqs.uat.service.Application;
import be.iib.security.Actor;
import be.iib.security.Service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Actors with their profiles and services: jobs 2 to 6.
 */
public class ActorTest extends AbstractUATServiceTest
{
  /**
   * Passes each profile's list separately, unlike the inherited addActor, so a test can leave any
   * profile null.
   */
  private boolean addActor(String issuerId, int type, List<String> trionet, List<String> bingo,
                           List<String> sigedis, List<String> tango)
  {
    return service.addActor(issuerId, "S" + issuerId, "INTERNET", type, "Name", "B", new Date(),
        trionet, bingo, sigedis, tango);
  }

  /**
   * Builds the partial Actor a caller hands to completeActor, with only its issuer id, network
   * access type and credentials set.
   */
  private static Actor caller(String issuerId, String networkAccessType, String credentials)
  {
    final Actor actor = new Actor();
    actor.setIssuerId(issuerId);
    actor.setNetworkAccessType(networkAccessType);
    actor.setCredentials(credentials);
    return actor;
  }

  @Test
  public void addActorStoresItsProfilesOnce()
  {
    assertTrue(addActor("12345", 1, Arrays.asList("OVZ*X"), Arrays.asList("VEN"), Arrays.asList("S-1"),
        Arrays.asList("T*1")));
    assertFalse(addActor("12345", 1, null, Arrays.asList("MAK"), null, null));
    final Actor actor = service.getActor("12345");
    assertEquals("S12345", actor.getSecid());
    assertEquals(Arrays.asList("BINGO", "SIGEDIS", "TANGO", "TRIONET"), profiles(actor));
    assertEquals(Arrays.asList("VEN/"), services(actor, "BINGO"));
    assertEquals(Arrays.asList("S/1"), services(actor, "SIGEDIS"));
  }

  @Test
  public void addActorSplitsServiceNamesPerProfile()
  {
    // The same three names go to every profile so that each profile's split rule can be compared
    // side by side.
    final List<String> names = Arrays.asList("A*B*C", "D-E*F", "-X");
    addActor("1", 1, names, names, names, names);
    final Actor actor = service.getActor("1");
    // No split here: a result such as "A*B*C/" means the whole text became the application, with
    // an empty name.
    assertEquals(Arrays.asList("-X/", "A*B*C/", "D-E*F/"), services(actor, "BINGO"));
    // The split falls at the first '-' after position 0: "D-E*F" becomes D and E*F, while "-X"
    // stays whole.
    assertEquals(Arrays.asList("-X/", "A*B*C/", "D/E*F"), services(actor, "SIGEDIS"));
    // Here the split falls at the first '*': "A*B*C" becomes A and B*C; "-X" sorts first because
    // '-' precedes the letters.
    assertEquals(Arrays.asList("-X/", "A/B*C", "D-E/F"), services(actor, "TANGO"));
    assertEquals(Arrays.asList("-X/", "A/B*C", "D-E/F"), services(actor, "TRIONET"));
  }

  @Test
  public void addActorAddsTheExtraTrionetServices()
  {
    addActor("12345", 1, Arrays.asList("X*TARIEF", "Y*POLIS", "CD"), null, null, null);
    addActor("99100", 1, Arrays.asList("CD", "OVZ*MANTEL", "Y*POLIS"), null, null, null);
    addActor("99200", 1, Arrays.asList("EASY*TARIEF", "EASY*POLIS"), null, null, null);
    // Issuer 12345 gains BIJVOEGSEL, OVZ/POLIS and OVZ/TARIEF beside its own three; 99100 keeps
    // only Y/POLIS and gains OVZ/POLIS, with its CD and OVZ*MANTEL entries absent; 99200 gets
    // exactly what it was given.
    assertEquals(Arrays.asList("BIJVOEGSEL/", "CD/", "OVZ/POLIS", "OVZ/TARIEF", "X/TARIEF", "Y/POLIS"),
        services(service.getActor("12345"), "TRIONET"));
    assertEquals(Arrays.asList("OVZ/POLIS", "Y/POLIS"), services(service.getActor("99100"), "TRIONET"));
    assertEquals(Arrays.asList("EASY/POLIS", "EASY/TARIEF"), services(service.getActor("99200"), "TRIONET"));
  }

  @Test
  public void addEbConnectActorAddsABingoProfile()
  {
    assertTrue(service.addEbConnectActor("u1", 2));
    final Actor actor = service.getActor("u1");
    assertEquals("INTERNET", actor.getNetworkAccessType());
    assertEquals(Arrays.asList("MAK/"), services(actor, "BINGO"));
    // A second call for the same user is not refused the way addActor is: it stores another BINGO
    // profile.
    service.addEbConnectActor("u1", 4);
    assertEquals(Arrays.asList("BINGO", "BINGO"), profiles(service.getActor("u1")));
  }

  @Test
  public void actorsAreListedByMaskAndType()
  {
    addActor("12A", 1, "VEN");
    addActor("12B", 5, "VEN");
    addActor("13C", 1, "VEN");
    // Lookup by issuer id is exact; only the list methods take a '*' mask, and the lowercase secid
    // mask still matches S13C.
    assertNull(service.getActor("12"));
    assertEquals(Arrays.asList("12A", "12B"), service.getListOfIssuerIds("12*", null, null));
    assertEquals(Arrays.asList("12B"), service.getListOfIssuerIds("1*", new int[] {5}, null));
    assertEquals(Arrays.asList("13C"), service.getListOfIssuerIdsForSecid("s13*", null, null));
    final UATServiceDAO dao = dao();
    assertEquals(Arrays.asList("12A", "12B", "13C"), dao.getAllActors());
    assertEquals("12B", dao.getActors().get(1).getIssuerId());
  }

  @Test
  public void getListOfActorsRefusesASelectionFieldThatIsNoPropertyPath()
  {
    final UATServiceDAO dao = dao();
    // Operators with spaces, an empty segment, a trailing dot and the empty string must each raise
    // IllegalArgumentException.
    for (String field : Arrays.asList("issuerId = issuerId or 1", "a..b", "issuerId.", ""))
    {
      try
      {
        dao.getListOfActors(field, "*", null, null);
        fail("accepted: " + field);
      }
      catch (IllegalArgumentException expected)
      {
      }
    }
  }

  @Test
  public void completeActorCopiesTheStoredActor()
  {
    addActor("12345", 3, "VEN");
    final Actor actor = caller("12345", "INTERNET", "[GRP1]");
    service.completeActor(actor);
    assertEquals(3, actor.getType());
    assertEquals("S12345", actor.getSecid());
    // The stored Actor's fields replace the caller's: the "[GRP1]" credentials come back empty and
    // the state is OK.
    assertEquals("", actor.getCredentials());
    assertEquals("OK", actor.getState());
    assertEquals(Arrays.asList("VEN/"), services(actor, "BINGO"));
  }

  @Test
  public void completeActorForPortima()
  {
    addActor("123", 1, "PLAIN");
    addActor("123ADMIN", 1, "ADM");
    addActor("PORTIMADEFAULT", 1, "DEF");
    // With this network access type, ADMIN credentials select the Actor whose issuer id has ADMIN
    // appended, empty credentials select the Actor itself, and an unknown issuer falls back to the
    // default Actor stored third.
    final Actor admin = caller("123", "PORTIMA", "ADMIN");
    final Actor plain = caller("123", "PORTIMA", "");
    final Actor unknown = caller("999", "PORTIMA", "ADMIN");
    service.completeActor(admin);
    service.completeActor(plain);
    service.completeActor(unknown);
    assertEquals(Arrays.asList("ADM/"), services(admin, "BINGO"));
    assertEquals(Arrays.asList("PLAIN/"), services(plain, "BINGO"));
    assertEquals(Arrays.asList("DEF/"), services(unknown, "BINGO"));
  }

  @Test
  public void completeActorMergesTheNtGroupsOfItsCredentials()
  {
    addActor("GRP1", 5, Arrays.asList("A-1"), Arrays.asList("VEN"), null, null);
    addActor("GRP2", 5, Arrays.asList("A-1", "B-2"), null, null, null);
    addActor("GRP3", 5, null, null, Arrays.asList("S"), null);
    addActor("OTHER", 1, null, null, null, Arrays.asList("T"));
    // Group names match regardless of case and surrounding spaces; A-1, held by both GRP1 and
    // GRP2, appears once, and OTHER, stored with type 1, adds no TANGO profile.
    final Actor actor = caller("u1", "INTERNET", "[grp1, GRP2 ,OTHER]");
    service.completeActor(actor);
    assertEquals(Arrays.asList("BINGO", "TRIONET"), profiles(actor));
    assertEquals(Arrays.asList("A/1", "B/2"), services(actor, "TRIONET"));
    assertEquals("OK", actor.getState());
  }

  @Test
  public void deleteProfileRemovesTheNamedProfileOnly()
  {
    addActor("X", 1, Arrays.asList("A-1"), Arrays.asList("VEN"), null, null);
    assertTrue(service.deleteProfile("X", "TRIONET"));
    assertEquals(Arrays.asList("BINGO"), profiles(service.getActor("X")));
    // Returns false both for a profile the Actor lacks and for an unknown Actor.
    assertFalse(service.deleteProfile("X", "SIGEDIS"));
    assertFalse(service.deleteProfile("Y", "BINGO"));
  }

  @Test
  public void deleteActorWithOrWithoutItsUserRoles() throws Exception
  {
    ebConnectActor();
    // Without the flag, both EB_CONNECT roles on A survive the Actor's removal; the later call
    // with true still returns true though the Actor is already gone.
    assertTrue(service.deleteActor("A"));
    assertNull(service.getActor("A"));
    assertEquals(2, service.getUserRolesForIssuerId("A", Application.EB_CONNECT).size());
    assertTrue(service.deleteActor("A", true));
    assertTrue(service.getUserRolesForIssuerId("A", Application.EB_CONNECT).isEmpty());
    assertTrue(service.getOpenLdapUser("clerk").getUserRoles().isEmpty());
  }

  @Test
  public void daoDeletesServices()
  {
    addActor("X", 1, Arrays.asList("A-1", "B-2"), Arrays.asList("VEN", "MAK"), null, null);
    final UATServiceDAO dao = dao();
    final Actor actor = service.getActor("X");
    for (Service aService : actor.getProfileWithName("TRIONET").getService())
    {
      if (aService.getApplication().equals("A"))
      {
        assertTrue(dao.deleteService(aService));
      }
    }
    // The profile's services are cleared, and the changes made through the separate DAO show up
    // when the service reads the Actor again.
    assertTrue(dao.removeAllServices(actor.getProfileWithName("BINGO")));
    assertEquals(Arrays.asList("B/2"), services(service.getActor("X"), "TRIONET"));
    assertTrue(services(service.getActor("X"), "BINGO").isEmpty());
  }
}

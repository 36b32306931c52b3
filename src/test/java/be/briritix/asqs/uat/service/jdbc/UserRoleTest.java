/*
 * Exercises OpenLdapUsers and their UserRoles: creating users, naming and replacing an Actor's
 * superuser, adding, redating and deleting plain roles, whole-day activity, the secid lookup, the
 * contracts each user reaches, and the refusal messages. Most tests start from ebConnectActor(),
 * where boss is superuser of A with contracts 100C, 200C and 300M and clerk holds a plain role
 * from today. Refusals are checked by their message text through expectRefusal.
 */
package be.briritix.asqs.uat.service.jdbc;

import be.briritix.asqs.uat.model.UserRole;
import be.briritix.asqs.uat.service.ContractRole;
import be.briritix.asqs.uat.service.ContractSummary;
import be.briritix.asqs.uat.service.SuperuserRoleSummary;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static be.briritix.asqs.uat.service.Application.EB_CONNECT;
import static be.briritix.asqs.uat.service.Application.V_CONNECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * OpenLdapUsers, their roles under a superuser and the contracts they reach: jobs 8 to 12.
 */
public class UserRoleTest extends AbstractUATServiceTest
{
  /**
   * Uses the service's own date helpers, so expected dates carry the same time-of-day stripping as
   * the stored ones.
   */
  private static Date midnight(int days)
  {
    return UATServiceImpl.stripTime(UATServiceImpl.toGregorianCalendar(daysFromToday(days)));
  }

  /**
   * Builds a detached role with only its dates set, which is enough for isActive; a null endDays
   * leaves the role open-ended.
   */
  private static UserRole role(int startDays, Integer endDays)
  {
    final UserRole role = new UserRole();
    role.setStartDate(midnight(startDays));
    role.setEndDate(endDays == null ? null : midnight(endDays));
    return role;
  }

  private static Map<String, ContractRole> map(String number, ContractRole role)
  {
    return Collections.singletonMap(number, role);
  }

  @Test
  public void openLdapUsersAreUniqueAndReadBackSorted() throws Exception
  {
    ebConnectActor();
    addActor("0", 1, "VEN");
    service.setSuperUserForActor("0", "clerk", V_CONNECT);
    final Map<String, ContractRole> contracts = new LinkedHashMap<String, ContractRole>();
    contracts.put("300", ContractRole.MUTATION);
    contracts.put("100", ContractRole.CONSULTATION);
    service.setUserContracts("boss", "clerk", "A", contracts);
    final List<UserRole> roles = service.getOpenLdapUser("clerk").getUserRoles();
    // Roles sort by Actor issuer id, so "0" precedes "A", and contracts sort by number, so 100
    // precedes 300 although 300 was put in first.
    assertEquals("0", roles.get(0).getActorIssuerId());
    assertEquals("A", roles.get(1).getActorIssuerId());
    assertEquals("100", roles.get(1).getUserContracts().get(0).getContractNumber());
    assertEquals("300", roles.get(1).getUserContracts().get(1).getContractNumber());
    expectRefusal("already exists", () -> service.addOpenLdapUser("clerk"));
    // An unknown userid returns null instead of being refused.
    assertNull(service.getOpenLdapUser("nobody"));
  }

  @Test
  public void setSuperUserForActorReplacesTheOldSuperuser() throws Exception
  {
    ebConnectActor();
    service.addOpenLdapUser("third");
    service.addUserRole("boss", "third", "A", EB_CONNECT, new Date(), null);
    service.setUserContracts("boss", "clerk", "A", map("100", ContractRole.CONSULTATION));
    service.setSuperUserForActor("A", "clerk", EB_CONNECT);
    final UserRole superRole = service.getActiveSuperUserRole("A", EB_CONNECT);
    // The new superuser's role names itself as superuser and carries no UserContracts, though
    // clerk held contract 100 in its plain role.
    assertEquals("clerk", superRole.getOpenLdapUser().getUserid());
    assertEquals("clerk", superRole.getSuperUserid());
    assertTrue(superRole.getUserContracts().isEmpty());
    // boss loses its role on A, and third's role now names clerk as superuser.
    assertTrue(service.getOpenLdapUser("boss").getUserRoles().isEmpty());
    assertEquals("clerk", service.getOpenLdapUser("third").getUserRoles().get(0).getSuperUserid());
    final List<SuperuserRoleSummary> summaries = service.getSuperuserRoles("clerk");
    // The two summaries match the two roles that now name clerk as superuser: its own and third's.
    assertEquals(2, summaries.size());
    assertTrue(summaries.get(0).isActive());
    assertTrue(service.getSuperuserRoles("boss").isEmpty());
    assertNull(service.getActiveSuperUserRole("A", V_CONNECT));
  }

  @Test
  public void setSuperUserForActorRefusals() throws Exception
  {
    addActor("A", 1, "VEN");
    addActor("B", 1, "VEN");
    service.addOpenLdapUser("u");
    service.setSuperUserForActor("A", "u", V_CONNECT);
    // A second V_CONNECT superuser role on another Actor is refused, and the message names the
    // application's display name and the Actor already held.
    expectRefusal("UserRole already exists for application V-Connect: A",
        () -> service.setSuperUserForActor("B", "u", V_CONNECT));
    // The same user may still become EB_CONNECT superuser of A, but not of a second Actor.
    service.setSuperUserForActor("A", "u", EB_CONNECT);
    expectRefusal("Super UserRole already exists for application eB-Connect: A",
        () -> service.setSuperUserForActor("B", "u", EB_CONNECT));
    expectRefusal("Actor not found", () -> service.setSuperUserForActor("C", "u", EB_CONNECT));
    expectRefusal("OpenLdapUser not found", () -> service.setSuperUserForActor("A", "x", EB_CONNECT));
  }

  @Test
  public void userRolesAreAddedRedatedAndDeleted() throws Exception
  {
    addActor("A", 1, "VEN");
    service.addOpenLdapUser("clerk");
    service.addOpenLdapUser("boss");
    service.setSuperUserForActor("A", "boss", V_CONNECT);
    service.addUserRole("boss", "clerk", "A", V_CONNECT, daysFromToday(-1), daysFromToday(10));
    // The role runs from yesterday to ten days ahead, so it is active today; finInfo starts out
    // false.
    final UserRole role = service.getActiveUserRole(service.getOpenLdapUser("clerk"), V_CONNECT);
    assertEquals("boss", role.getSuperUserid());
    assertFalse(role.isFinInfo());
    final List<UserRole> roles = service.getUserRolesForIssuerId("A", V_CONNECT);
    assertEquals("boss", roles.get(0).getOpenLdapUser().getUserid());
    assertEquals("clerk", roles.get(1).getOpenLdapUser().getUserid());
    service.setFinInfo("boss", "clerk", "A", true);
    service.setUserRoleDateRange("boss", "clerk", "A", V_CONNECT, daysFromToday(-5), daysFromToday(5));
    final UserRole changed = service.getOpenLdapUser("clerk").getUserRoles().get(0);
    assertTrue(changed.isFinInfo());
    // The new dates are stored at midnight, so they are compared with midnight() values.
    assertEquals(midnight(-5).getTime(), changed.getStartDate().getTime());
    assertEquals(midnight(5).getTime(), changed.getEndDate().getTime());
    service.deleteUserRole("boss", "clerk", "A", V_CONNECT);
    assertTrue(service.getOpenLdapUser("clerk").getUserRoles().isEmpty());
    // Deleting the same role a second time is refused.
    expectRefusal("UserRole not found", () -> service.deleteUserRole("boss", "clerk", "A", V_CONNECT));
  }

  @Test
  public void isActiveByWholeDays()
  {
    assertTrue(service.isActive(role(0, null)));
    assertTrue(service.isActive(role(0, 1)));
    // The end date is exclusive: a role ending today is already inactive, while one ending
    // tomorrow is active today.
    assertFalse(service.isActive(role(-1, 0)));
    assertFalse(service.isActive(role(1, null)));
  }

  @Test
  public void addUserRoleRefusals() throws Exception
  {
    addActor("A", 1, "VEN");
    addActor("Z", 1, "VEN");
    service.addOpenLdapUser("boss");
    service.addOpenLdapUser("clerk");
    service.setSuperUserForActor("A", "boss", V_CONNECT);
    service.setSuperUserForActor("Z", "boss", EB_CONNECT);
    final Date today = new Date();
    expectRefusal("startDate is mandatory",
        () -> service.addUserRole("boss", "clerk", "A", V_CONNECT, null, null));
    // An end at today's midnight is not after a start during today, so the range is refused.
    expectRefusal("startDate not before endDate",
        () -> service.addUserRole("boss", "clerk", "A", V_CONNECT, today, midnight(0)));
    expectRefusal("is NOT the superuser",
        () -> service.addUserRole("clerk", "clerk", "A", V_CONNECT, today, null));
    service.addUserRole("boss", "clerk", "A", V_CONNECT, today, null);
    // A second role for the same user, Actor and application is refused.
    expectRefusal("UserRole already exists",
        () -> service.addUserRole("boss", "clerk", "A", V_CONNECT, today, null));
    service.deleteActor("Z");
    // Once Z is deleted, a role on it is refused as Actor not found.
    expectRefusal("Actor not found", () -> service.addUserRole("boss", "clerk", "Z", EB_CONNECT, today, null));
    // A start equal to the end is accepted, and leaves the role active on no day
    service.setUserRoleDateRange("boss", "boss", "A", V_CONNECT, today, today);
    assertNull(service.getActiveSuperUserRole("A", V_CONNECT));
    // With boss's own role active on no day, boss is no longer accepted as superuser for clerk's
    // role.
    expectRefusal("is NOT the superuser",
        () -> service.setFinInfo("boss", "clerk", "A", true));
    expectRefusal("is NOT the superuser",
        () -> service.deleteUserRole("boss", "clerk", "A", V_CONNECT));
  }

  @Test
  public void secidComesFromTheActiveVConnectRole() throws Exception
  {
    addActor("A", 1, "VEN");
    service.addOpenLdapUser("u");
    expectRefusal("UserRole not found or inactive", () -> service.getSecidForOpenLdapUser("u"));
    service.setSuperUserForActor("A", "u", V_CONNECT);
    // The superuser's own V_CONNECT role is enough; SA is the "S" prefix that addActor gives
    // issuer A.
    assertEquals("SA", service.getSecidForOpenLdapUser("u").getSecid());
  }

  @Test
  public void contractsAUserMayReach() throws Exception
  {
    ebConnectActor();
    final Map<String, ContractRole> contracts = new LinkedHashMap<String, ContractRole>();
    contracts.put("300", ContractRole.MUTATION);
    contracts.put("100", ContractRole.CONSULTATION);
    service.setUserContracts("boss", "clerk", "A", contracts);
    // The superuser reaches all of A's contracts with A's roles, while clerk reaches only the two
    // it was given, sorted by number.
    assertEquals(Arrays.asList("100C", "200C", "300M"), contracts(service.getAllContracts("boss")));
    assertEquals(Arrays.asList("100C", "300M"), contracts(service.getActiveContracts("clerk")));
    assertEquals(2, service.getActiveContractsWithSuperuser("clerk", "boss").size());
    // Filtering by a superuser who does not supervise clerk leaves nothing.
    assertTrue(service.getAllContractsWithSuperuser("clerk", "other").isEmpty());
    final List<ContractSummary> authorizations = service.getNonSuperuserContractAuthorizations("300");
    assertEquals("clerk", authorizations.get(0).getUserid());
    assertTrue(authorizations.get(0).isActive());
    service.setUserRoleDateRange("boss", "clerk", "A", EB_CONNECT, daysFromToday(-2), daysFromToday(-1));
    // Once clerk's range lies in the past, the All query still returns both contracts, the Active
    // query returns none, and the authorization is flagged inactive.
    assertEquals(2, service.getAllContracts("clerk").size());
    assertTrue(service.getActiveContracts("clerk").isEmpty());
    assertFalse(service.getNonSuperuserContractAuthorizations("300").get(0).isActive());
  }

  @Test
  public void setUserContractsRefusals() throws Exception
  {
    ebConnectActor();
    service.setUserContracts("boss", "clerk", "A", map("100", ContractRole.CONSULTATION));
    final Map<String, ContractRole> contracts = new LinkedHashMap<String, ContractRole>();
    contracts.put("200", ContractRole.CONSULTATION);
    contracts.put("999", ContractRole.CONSULTATION);
    // One unknown contract refuses the whole map, so 200 is not added either, as the last
    // assertion shows.
    expectRefusal("not authorized for contract 999", () -> service.setUserContracts("boss", "clerk", "A", contracts));
    // Contract 100 is consultation-only for A, so clerk cannot be given mutation on it.
    expectRefusal("not authorized for mutations of contract 100",
        () -> service.setUserContracts("boss", "clerk", "A", map("100", ContractRole.MUTATION)));
    expectRefusal("Cannot set contracts for superuser",
        () -> service.setUserContracts("boss", "boss", "A", map("100", ContractRole.CONSULTATION)));
    // clerk holds only a plain role on A, so it cannot assign contracts.
    expectRefusal("is NOT the active superuser",
        () -> service.setUserContracts("clerk", "clerk", "A", map("100", ContractRole.CONSULTATION)));
    assertEquals(Arrays.asList("100C"), contracts(service.getAllContracts("clerk")));
  }
}

/*
 * Declares the user-access operations: Actors with named profiles of services, per-Actor lists of
 * contract numbers with consultation or mutation rights, and OpenLdapUsers whose dated UserRoles
 * attach them to an Actor per Application under a superuser. User and role requests report
 * refusals as UATServiceException, while Actor and permission calls declare no checked exception
 * and answer through their return values. Contract queries come back as ContractSummary lists, and
 * role queries as UserRole or SuperuserRoleSummary objects.
 */
package be.briritix.asqs.uat.service;

import be.iib.bingo.BingoPermissions;
import be.iib.bingo.Contract;
import be.iib.security.Actor;
import be.briritix.asqs.uat.model.OpenLdapUser;
import be.briritix.asqs.uat.model.UserRole;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The user-access service: Actors with their application profiles, Bingo permissions, and the
 * OpenLdapUsers whose UserRoles tie them to an Actor. Call init() first and destroy() at the end.
 */
public interface IUATService
{
  /**
   * Takes one list of service names per profile; in the tests a second call for a stored issuer id
   * returns false and changes nothing, and a null list adds no profile.
   */
  boolean addActor(String issuerId, String secid, String networkAccess, int type,
                   String issuerName, String backendId, Date creationDate,
                   List<String> trionetServices,
                   List<String> bingoServices,
                   List<String> sigedisServices, List<String> tangoServices);

  boolean addEbConnectActor(String userId, int type);

  void addOpenLdapUser(String userid) throws UATServiceException;

  void addUserRole(String superUserid, String userid, String actorIssuerId, Application application,
                   Date startDate, Date endDate) throws UATServiceException;

  void completeActor(Actor actor);

  boolean deleteActor(String issuerId);

  /**
   * The tests show that the one-argument form keeps the Actor's UserRoles, while passing true
   * removes them as well.
   */
  boolean deleteActor(String issuerId, boolean deleteUserRoles);

  boolean deleteBingoPermissions(String issuerId);

  boolean deleteProfile(String issuerId, String profileName);

  void deleteUserRole(String superUserid, String userid, String actorIssuerId,
                      Application application) throws UATServiceException;

  void destroy();

  /**
   * The Active variants drop contracts reached through a role that is not active today; the All
   * variants keep them, as the tests show.
   */
  List<ContractSummary> getActiveContracts(String userid) throws UATServiceException;

  List<ContractSummary> getActiveContractsWithSuperuser(String userid, String superUserid) throws UATServiceException;

  UserRole getActiveSuperUserRole(String actorIssuerId, Application application) throws UATServiceException;

  UserRole getActiveUserRole(OpenLdapUser openLdapUser, Application application) throws UATServiceException;

  Actor getActor(String issuerId);

  List<ContractSummary> getAllContracts(String userid) throws UATServiceException;

  List<ContractSummary> getAllContractsWithSuperuser(String userid, String superUserid) throws UATServiceException;

  BingoPermissions getBingoPermissions(String userid);

  List<Contract> getContracts(String userid);

  List<String> getListOfIssuerIds(String issuerIdMask, int[] types, String[] issuers);

  List<String> getListOfIssuerIdsForSecid(String secidMask, int[] types, String[] issuers);

  List<ContractSummary> getNonSuperuserContractAuthorizations(String contractNumber) throws UATServiceException;

  OpenLdapUser getOpenLdapUser(String userid);

  SecidForOpenLdapUser getSecidForOpenLdapUser(String userid) throws UATServiceException;

  List<SuperuserRoleSummary> getSuperuserRoles(String superUserid) throws UATServiceException;

  Map<String, String> getUserIdsForContract(String contractNumber);

  List<UserRole> getUserRolesForIssuerId(String actorIssuerId, Application application);

  void init();

  /**
   * In the tests, a role is active when its start date is on or before today and today falls
   * before any end date, counted in whole days.
   */
  boolean isActive(UserRole userRole);

  void setFinInfo(String superUserid, String userid, String actorIssuerId, boolean finInfo) throws UATServiceException;

  void setSuperUserForActor(String actorIssuerId, String superUserid, Application application) throws UATServiceException;

  void setUserContracts(String superUserid, String userid, String actorIssuerId,
                        Map<String, ContractRole> contracts) throws UATServiceException;

  void setUserRoleDateRange(String superUserid, String userid, String actorIssuerId, Application application,
                            Date startDate, Date endDate) throws UATServiceException;

  void updateBingoPermissions(String actorIssuerId, List<String> consultaties, List<String> mutaties);
}

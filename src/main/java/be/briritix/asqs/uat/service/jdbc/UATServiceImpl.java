/*
 * Stores and looks up access rights on Hibernate. An Actor owns application Profiles, each holding
 * Services. An OpenLdapUser holds UserRoles that tie it to an Actor and an application, and a
 * superuser role decides who may add, re-date, delete or give contracts to other roles. Almost
 * every method builds a new UATServiceDAO over the shared sessionFactory, so init() must run
 * before them and destroy() ends their use. Whether a role is active is always decided by
 * isActive, which compares its dates with today at midnight.
 */
package be.briritix.asqs.uat.service.jdbc;

import be.iib.bingo.BingoPermissions;
import be.iib.bingo.Contract;
import be.iib.security.Actor;
import be.iib.security.Profile;
import be.iib.security.Service;
import be.briritix.asqs.uat.dao.UATServiceDAO;
import be.briritix.asqs.uat.model.OpenLdapUser;
import be.briritix.asqs.uat.model.UserContract;
import be.briritix.asqs.uat.model.UserRole;
import be.briritix.asqs.uat.service.Application;
import be.briritix.asqs.uat.service.ContractRole;
import be.briritix.asqs.uat.service.ContractSummary;
import be.briritix.asqs.uat.service.IUATService;
import be.briritix.asqs.uat.service.SecidForOpenLdapUser;
import be.briritix.asqs.uat.service.SuperuserRoleSummary;
import be.briritix.asqs.uat.service.UATServiceException;
import be.briritix.commons.environment.Environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Implementation of the {@link IUATService} interface using JDBC with Hibernate.
 *
 */
public class UATServiceImpl implements IUATService
{
  private static final Logger log = Logger.getLogger(UATServiceImpl.class);

  /**
   * Set once by the static initializer below and passed to Configuration.configure in init(), so
   * the configuration file is chosen when the class loads and not when a service is built.
   */
  private static final String hibernateResourceLocation;

  /**
   * Loads the Actor whose issuerid equals groupName and copies its profiles and services into
   * target. Only the first result is used. The group Actor is evicted before the copy so that this
   * session stops tracking it while its Profile and Service objects are handed over to target.
   */
  private static void addGroupPermissionsToActor(Actor target,
                                                 String groupName,
                                                 final Session asession)
  {
    final Query query = asession.createQuery("from Actor where issuerid=:login");
    query.setReadOnly(true);
    query.setString("login",groupName);
    final List<?> result = query.list();
    // An unknown group is only logged, and target stays as it was.
    if (result.size() > 0)
    {
      asession.evict(result.get(0));
      addPermissionsOfNTGroup(target,(Actor)result.get(0));
    }
    else
    {
      log.info("Groep niet gevonden (" + target.getIssuerId() + "): " + groupName);
    }
  }

  /**
   * Moves permissions from ntgroup onto target by handing over the group's own Profile and Service
   * objects rather than building new ones. For an application target already has, each group
   * service whose application and name target lacks is added to target's existing profile. For an
   * application target lacks, the whole group Profile is re-pointed at target and added.
   */
  private static void addPermissionsOfNTGroup(final Actor target, final Actor ntgroup)
  {
    Collection<Profile> targetProfiles = target.getProfile();
    // A null profile collection is replaced by an empty list kept on target, so the adds below
    // have a collection to go into.
    if (targetProfiles == null)
    {
      targetProfiles = new ArrayList<Profile>();
      target.setProfile(targetProfiles);
    }
    log.info(" adding permissions of nt group " + ntgroup.getIssuerId());
    for (Profile ap : ntgroup.getProfile())
    {
      if (target.hasProfile(ap.getApplication()))
      {
        final Profile foundProfile = target.getProfileWithName(ap.getApplication());
        log.info("\t modifying profile: " + foundProfile.getApplication());
        final Collection<Service> thisActorsServices = foundProfile.getService();
        for (Service as : ap.getService())
        {
          if (!foundProfile.hasService(as.getApplication(),as.getName()))
          {
            // The moved service has its profile reference cleared, not set to foundProfile, before
            // it joins foundProfile's collection.
            as.setProfile(null);
            thisActorsServices.add(as);
            log.info("\t\t service added: " + as.getApplication() + "," + as.getName());
          }
        }
      }
      else
      {
        ap.setActor(target);
        targetProfiles.add(ap);
        log.info("\t profile added : " + ap.getApplication());
        for (Service as:ap.getService())
        {
          log.info("\t\t with services : " + as.getApplication() + "," + as.getName());
        }
        // State becomes "OK" only when a whole profile is added; merging services into a profile
        // that already exists leaves the state unchanged.
        target.setState("OK");
      }
    }
  }

  /**
   * Compares every group Actor's issuer id with every credential, ignoring case and surrounding
   * spaces, and merges the permissions of each match. The lookup uses the database spelling.
   * Example: credential " admins " matches group "ADMINS", and "ADMINS" is the name passed on.
   */
  private static void buildActorFromNTGroups(final Actor target, final List<Actor> dbGroups,
          final List<String> credentials, final Session asession)
  {
    log.info("Security data for : " + target.getIssuerId());
    log.info("   from NT group permissions");
    for (int i=0;i<dbGroups.size();i++)
    {
      for (int j=0;j<credentials.size();j++)
      {
        final String dbGroup = dbGroups.get(i).getIssuerId();
        final String credential = credentials.get(j).trim().toUpperCase();
        if (dbGroup.trim().toUpperCase().equals(credential))
        {
          addGroupPermissionsToActor(target,dbGroup,asession);
        }
      }
    }
  }

  /**
   * Splits a bracketed, comma-separated credential string into trimmed entries. Example: "[GRP1,
   * GRP2]" becomes " GRP1, GRP2 ", which gives "GRP1" and then "GRP2". An empty string gives an
   * empty list. "[]" gives one empty entry, because two spaces remain and are trimmed. A comma at
   * position 0 is not treated as a separator, so ",A" stays one entry. A null argument throws
   * NullPointerException at replace.
   */
  private static List<String> checkCredentials(String credentials)
  {
    final List<String> aList = new ArrayList<String>();
    credentials = credentials.replace('[', ' ');
    credentials = credentials.replace(']', ' ');
    int pos = credentials.indexOf(',');
    while (credentials.length() > 0)
    {
      if (pos > 0)
      {
        final String tmp = credentials.substring(0,pos).trim();
        credentials = credentials.substring(pos+1);
        aList.add(tmp);
      }
      else
      {
        aList.add(credentials.trim());
        credentials = "";
      }
      pos = credentials.indexOf(',');
    }
    return aList;
  }

  /**
   * Builds an active Profile named profileName, with language "N", and one active Service for each
   * entry of serviceNames. How an entry splits into application and name depends on the profile:
   * BINGO keeps the whole entry as the application with an empty name. TRIONET and TANGO split at
   * the first '*', or else at the first '-'. Every other profile splits only at the first '-'. A
   * separator at index 0 does not split, so "-X" becomes application "-X".
   */
  private static Profile createProfile(String profileName, List<String> serviceNames, String issuerId)
  {
    String app;
    String name;
    Collection<Service> theS = new LinkedList<Service>();
    final Profile ap = new Profile();
    Service as = new Service();
    for (String theService : serviceNames)
    {
      as = new Service();
      if (profileName.equals("BINGO"))
      {
        app = theService;
        name = "";
      }
      else if (profileName.equals("TRIONET") || profileName.equals("TANGO"))
      {
        // Example: "OVZ*TARIEF" gives OVZ and TARIEF. "A*B*C" gives A and "B*C", because only the
        // first '*' counts.
        if (theService.indexOf("*") > 0)
        {
          app = theService.substring(0,theService.indexOf("*"));
          name = theService.substring(theService.indexOf("*")+1);
        }
        else if (theService.indexOf("-") > 0)
        {
          app = theService.substring(0,theService.indexOf("-"));
          name = theService.substring(theService.indexOf("-")+1);
        }
        else
        {
          app = theService;
          name = "";
        }
      }
      else
      {
        if (theService.indexOf("-") > 0)
        {
          app = theService.substring(0,theService.indexOf("-"));
          name = theService.substring(theService.indexOf("-")+1);
        }
        else
        {
          app = theService;
          name = "";
        }
      }
      as.setApplication(app);
      as.setName(name);
      as.setActive(true);
      as.setProfile(ap);
      theS.add(as);
    }
    // For TRIONET only, services are added from what the built list already contains. Any TARIEF
    // service outside EASY adds OVZ/TARIEF. Any POLIS service outside EASY adds OVZ/POLIS, and
    // also BIJVOEGSEL when issuerId does not start with 991 or 992.
    if (profileName.equals("TRIONET"))
    {
      if (hasTariffPermission(profileName,theS))
      {
        as = new Service();
        as.setApplication("OVZ");
        as.setName("TARIEF");
        as.setActive(true);
        as.setProfile(ap);
        theS.add(as);
      }
      if (hasPolicyPermissionForMantel(profileName,theS) &&
          (issuerId.startsWith("991") ||
              issuerId.startsWith("992")))
      {
        as = new Service();
        as.setApplication("CD");
        as.setName("");
        as.setActive(true);
        as.setProfile(ap);
        theS.remove(as);
        as = new Service();
        as.setApplication("OVZ");
        as.setName("MANTEL");
        as.setActive(true);
        as.setProfile(ap);
        theS.remove(as);
      }
      // Example: with entries ["X*POLIS"] and issuerId "12345", the list gains BIJVOEGSEL and
      // OVZ/POLIS. With issuerId "99100", it gains only OVZ/POLIS.
      if (hasPolicyPermission(profileName,theS))
      {
        if (!issuerId.startsWith("991") &&
            !issuerId.startsWith("992"))
        {
          as = new Service();
          as.setApplication("BIJVOEGSEL");
          as.setName("");
          as.setActive(true);
          as.setProfile(ap);
          theS.add(as);
        }
        as = new Service();
        as.setApplication("OVZ");
        as.setName("POLIS");
        as.setActive(true);
        as.setProfile(ap);
        theS.add(as);
      }
    }
    ap.setApplication(profileName);
    ap.setLanguage("N");
    ap.setActive(true);
    ap.setService(theS);
    return ap;
  }

  /**
   * Returns a new list holding only the summaries flagged active. The input list is left
   * unchanged.
   */
  private static List<ContractSummary> filterActive(List<ContractSummary> contracts) {
    List<ContractSummary> result = new ArrayList<ContractSummary>();
    for (ContractSummary contract : contracts) {
      if (contract.isActive()) {
        result.add(contract);
      }
    }
    return result;
  }

  /**
   * Returns a new list of the summaries whose superuser id exactly matches superUserid. The match
   * is case-sensitive.
   */
  private static List<ContractSummary> filterBySuperUserid(List<ContractSummary> contracts, String superUserid) {
    List<ContractSummary> result = new ArrayList<ContractSummary>();
    for (ContractSummary contract : contracts) {
      if (contract.getSuperUserid().equals(superUserid)) {
        result.add(contract);
      }
    }
    return result;
  }

  /**
   * @return the classpath location of Hibernate configuration file
   */
  private static String getHibernateResourceLocation()
  {
    // Example: for an environment type T running in a web container, the path is
    // /hibernate/config/hibernate.cfg-T-web.xml. Outside a web container the "-web" part is left
    // out.
    final StringBuilder p = new StringBuilder();
    p.append("/hibernate/config/hibernate.cfg-");
    p.append(Environment.instance.getType());
    if (Environment.instance.isRunningInWebContainer())
    {
      p.append("-web");
    }
    p.append(".xml");
    return p.toString();
  }

  /**
   * Returns the first active UserRole of the OpenLdapUser for the application;
   * a <code>null</code> actorIssuerId matches any Actor.
   */
  private UserRole getUserRole(OpenLdapUser openLdapUser, String actorIssuerId, Application application)
  {
    for (UserRole userRole : openLdapUser.getUserRoles())
    {
      // When several roles match, the order of getUserRoles decides which one is returned.
      if (userRole.getApplication().equals(application.getCode()) &&
          (actorIssuerId == null || userRole.getActorIssuerId().equals(actorIssuerId)) &&
          isActive(userRole))
      {
        return userRole;
      }
    }
    return null;
  }

  /**
   * True when any service is named POLIS and its application is not EASY. Example: EASY/POLIS
   * alone gives false, while OVZ/POLIS gives true.
   */
  private static boolean hasPolicyPermission(String profile, Collection<Service> services)
  {
    for (Service as : services)
    {
      final String name = as.getName();
      final String appl = as.getApplication();
      if (name.equals("POLIS") && !appl.equals("EASY"))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Through serviceExists, "CD*" matches a service with application CD and an empty name, because
   * application + "*" + name is then "CD*". "OVZ*MANTEL" matches OVZ/MANTEL.
   */
  private static boolean hasPolicyPermissionForMantel(String profile, Collection<Service> services)
  {
    return serviceExists(services, "CD*") || serviceExists(services, "OVZ*MANTEL");
  }

  /**
   * Same test as hasPolicyPermission, but for services named TARIEF.
   */
  private static boolean hasTariffPermission(String profile, Collection<Service> services)
  {
    for (Service as : services)
    {
      final String name = as.getName();
      final String appl = as.getApplication();
      if (name.equals("TARIEF") && !appl.equals("EASY"))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Copies the security data of the database Actor (source) onto the caller's Actor (target):
   * type, profiles, network access type and secid. It also clears the credentials and sets the
   * state to "OK". The issuer id and name of target are kept. Target receives source's own profile
   * collection, and each profile's actor reference is cleared first.
   */
  private static void setActorFound(Actor target, Actor source)
  {
    String secid = "";
    if (source.getSecid() != null) {
      secid = " (secid=" + source.getSecid() + ")";
    }
    log.info("Security data for : " + source.getIssuerId() + secid);
    for (Profile ap : source.getProfile())
    {
      log.info("\t Profiles : " + ap.getApplication());
      ap.setActor(null);
      for (Service as:ap.getService())
      {
        log.info("\t\t Service : " + as.getApplication() + "," + as.getName());
      }
    }
    target.setType(source.getType());
    target.setProfile(source.getProfile());
    target.setCredentials("");
    target.setNetworkAccessType(source.getNetworkAccessType());
    target.setSecid(source.getSecid());
    target.setState("OK");
  }

  /**
   * Accepts three spellings of application and name. Example: OVZ/MANTEL matches "OVZMANTEL",
   * "OVZ-MANTEL" and "OVZ*MANTEL".
   */
  private static boolean serviceExists(Collection<Service> services, String theservice)
  {
    String app;
    String name;
    for (Service as : services)
    {
      app = as.getApplication();
      name = as.getName();
      if (theservice.equals(app+name) ||
          theservice.equals(app+"-"+name) ||
          theservice.equals(app+"*"+name))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Changes the given calendar in place to midnight in its own time zone and returns that instant.
   * A null calendar returns null, so a null date passed through toGregorianCalendar stays null.
   */
  static final Date stripTime(final GregorianCalendar calendar) {
    if (calendar == null) {
      return null;
    }
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }

  /**
   * Builds a new default-zone calendar on each call, so stripTime can change it without touching
   * the caller's Date.
   */
  static final GregorianCalendar toGregorianCalendar(final Date date) {
    if (date == null) {
      return null;
    }
    final GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(date);
    return calendar;
  }

  /**
   * If the location cannot be determined, the exception is wrapped and rethrown. Because this
   * happens in a static initializer, loading the class fails with ExceptionInInitializerError.
   */
  static
  {
    try
    {
      hibernateResourceLocation = getHibernateResourceLocation();
      log.info("Hibernate resource location: " + hibernateResourceLocation);
    }
    catch (Exception e)
    {
      throw new RuntimeException("Unable to determine the Hibernate resource location",e);
    }
  }

  /**
   * Null until init() succeeds. Every DAO built in this class shares it, and destroy() closes it.
   */
  private SessionFactory sessionFactory;

  /**
   * Creates and saves a new Actor only when none exists for issuerId, and then returns true. If
   * one exists, it returns false and changes nothing. One profile is built for each non-null,
   * non-empty list, in the order TRIONET, BINGO, SIGEDIS, TANGO. networkAccess is stored both as
   * issuer and as network access type.
   */
  public boolean addActor(String issuerId, String secid,String networkAccess, int type,
                          String issuerName, String backendId, Date creationDate,
                          List<String> trionetServices,
                          List<String> bingoServices,
                          List<String> sigedisServices, List<String> tangoServices)
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    Actor anActor = dao.getActor(issuerId);
    if (anActor == null)
    {
      anActor = new Actor();
      anActor.setIssuer(networkAccess);
      anActor.setIssuerId(issuerId);
      anActor.setIssuerName(issuerName);
      anActor.setBackendId(backendId);
      anActor.setCreationDate(creationDate);
      anActor.setType(type);
      anActor.setNetworkAccessType(networkAccess);
      anActor.setCredentials("");
      anActor.setState("OK");
      anActor.setSecid(secid);
      Collection<Profile> theP = new LinkedList<Profile>();
      Profile ap = new Profile();
      if (trionetServices!=null &&
          !trionetServices.isEmpty())
      {
        ap = createProfile("TRIONET", trionetServices, issuerId);
        ap.setActor(anActor);
        theP.add(ap);
      }
      if (bingoServices!=null &&
          !bingoServices.isEmpty())
      {
        ap = createProfile("BINGO", bingoServices, issuerId);
        ap.setActor(anActor);
        theP.add(ap);
      }
      if (sigedisServices!=null &&
          !sigedisServices.isEmpty())
      {
        ap = createProfile("SIGEDIS", sigedisServices, issuerId);
        ap.setActor(anActor);
        theP.add(ap);
      }
      if (tangoServices!=null &&
          !tangoServices.isEmpty())
      {
        ap = createProfile("TANGO", tangoServices, issuerId);
        ap.setActor(anActor);
        theP.add(ap);
      }

      anActor.setProfile(theP);
      dao.saveActor(anActor);
      return true;
    }
    return false;
  }

  /**
   * Makes sure an Actor exists and gives it a BINGO profile. A missing Actor is created with
   * issuer "TAM" and network access "INTERNET". Every call appends a new BINGO profile with one
   * service chosen by type: 2 gives MAK, 4 gives IIR, any other value gives VEN. This happens even
   * when the Actor already has such a profile. The method always returns true.
   */
  public boolean addEbConnectActor(String userId, int type)
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    Actor anActor = dao.getActor(userId);
    Collection<Profile> theP = new LinkedList<Profile>();
    Collection<Service> theS = new LinkedList<Service>();
    if (anActor == null)
    {
      anActor = new Actor();
      anActor.setIssuer("TAM");
      anActor.setIssuerId(userId);
      anActor.setType(type);
      anActor.setNetworkAccessType("INTERNET");
      anActor.setCredentials("");
      anActor.setState("OK");
    }
    else
    {
      // An existing Actor's own profile collection is used, so the new profile is added next to
      // the profiles it already has.
      theP = anActor.getProfile();
    }
    Profile ap = new Profile();
    Service as = new Service();
    if (type==2)
    {
      as.setApplication("MAK");
    }
    else if (type==4)
    {
      as.setApplication("IIR");
    }
    else
    {
      as.setApplication("VEN");
    }
    as.setName("");
    as.setActive(true);
    as.setProfile(ap);
    theS.add(as);
    ap.setApplication("BINGO");
    ap.setLanguage("N");
    ap.setActive(true);
    ap.setService(theS);
    ap.setActor(anActor);
    theP.add(ap);
    anActor.setProfile(theP);
    dao.saveActor(anActor);
    return true;
  }

  /**
   * Creates an OpenLdapUser with no roles. An existing user causes an exception instead of a
   * second record.
   */
  public void addOpenLdapUser(final String userid) throws UATServiceException
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final OpenLdapUser openLdapUser = dao.getOpenLdapUser(userid);
    if (openLdapUser == null)
    {
      final OpenLdapUser newOpenLdapUser = new OpenLdapUser();
      newOpenLdapUser.setUserid(userid);
      newOpenLdapUser.setUserRoles(Collections.<UserRole>emptyList());
      dao.save(newOpenLdapUser);
      log.info("Created an OpenLdapUser for userid='" + userid + "'");
    }
    else
    {
      final String message = "An OpenLdapUser already exists for userid='" + userid + "'";
      log.error(message);
      throw new UATServiceException(message);
    }
  }

  /**
   * Gives userid a non-superuser role for an Actor and application. Dates are cut to midnight. A
   * start date is required, and an end date, when given, must be a later day. Example: start and
   * end on the same day is rejected. superUserid must hold an active superuser role for the same
   * Actor and application, the Actor must exist, and userid must not already hold an active role
   * for them. An expired role does not block a new one.
   */
  public void addUserRole(final String superUserid,
                          final String userid,
                          final String actorIssuerId,
                          final Application application,
                          final Date startDate,
                          final Date endDate) throws UATServiceException
  {
    final Date strippedStartDate = stripTime(toGregorianCalendar(startDate));
    final Date strippedEndDate = stripTime(toGregorianCalendar(endDate));
    if (strippedStartDate == null)
    {
      throw new UATServiceException("startDate is mandatory");
    }
    if ((strippedEndDate != null) && (strippedStartDate.getTime() >= strippedEndDate.getTime()))
    {
      throw new UATServiceException("startDate not before endDate");
    }
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final OpenLdapUser superOpenLdapUser = dao.getOpenLdapUser(superUserid);
    if (superOpenLdapUser == null)
    {
      throw new UATServiceException("OpenLdapUser not found (superuser)");
    }
    boolean isSuperUser = false;
    for (UserRole userRole : superOpenLdapUser.getUserRoles())
    {
      if ((userRole.getActorIssuerId()).equals(actorIssuerId) &&
          (userRole.getApplication()).equals(application.getCode()) &&
          userRole.isSuperuser() &&
          isActive(userRole))
      {
        isSuperUser = true;
        break;
      }
    }
    if (!isSuperUser)
    {
      final String message = "The OpenLdapUser with userid=" + superUserid + " is NOT the " +
              "superuser for the Actor with issuerId=" + actorIssuerId +
              " (application='" + application.getName() + "')";
      throw new UATServiceException(message);
    }
    // When superusers grant a role to themselves, the already loaded instance is reused, so the
    // new role is added to the same object the check above went through.
    final OpenLdapUser openLdapUser = (userid.equals(superUserid)) ? superOpenLdapUser : dao.getOpenLdapUser(userid);
    if (openLdapUser == null)
    {
      throw new UATServiceException("OpenLdapUser not found");
    }
    for (UserRole userRole : openLdapUser.getUserRoles())
    {
      if ((userRole.getActorIssuerId()).equals(actorIssuerId) &&
          (userRole.getApplication()).equals(application.getCode()) &&
          isActive(userRole))
      {
        throw new UATServiceException("UserRole already exists");
      }
    }
    final Actor actor = dao.getActor(actorIssuerId);
    if (actor == null)
    {
      throw new UATServiceException("Actor not found");
    }
    final UserRole newUserRole = new UserRole();
    newUserRole.setOpenLdapUser(openLdapUser);
    // The role is linked in both directions and is stored by saving its OpenLdapUser, not the role
    // on its own.
    openLdapUser.getUserRoles().add(newUserRole);
    newUserRole.setActorIssuerId(actorIssuerId);
    newUserRole.setSuperUserid(superUserid);
    newUserRole.setApplication(application.getCode());
    newUserRole.setSuperuser(false);
    newUserRole.setStartDate(strippedStartDate);
    newUserRole.setEndDate(strippedEndDate);
    newUserRole.setFinInfo(false);
    newUserRole.setUserContracts(Collections.<UserContract>emptyList());
    if (dao.save(openLdapUser))
    {
      final String message = "Added a (non-superuser) UserRole for the Actor with issuerId='" + actor.getIssuerId() + "' " +
              "and the OpenLdapUser with userid='" + openLdapUser.getUserid() + "' (application='" + application.getName() + "')";
      log.info(message);
    }
    else
    {
      final String message = "Error while persisting a UserRole for the Actor with issuerId='" + actor.getIssuerId() + "' " +
              "and the OpenLdapUser with userid='" + openLdapUser.getUserid() + "' (application='" + application.getName() + "')";
      log.error(message);
      throw new UATServiceException(message);
    }
  }

  /**
   * Fills the caller's Actor from the database through a read-only query on issuerid. A PORTIMA
   * actor whose credentials are "ADMIN" is looked up with "ADMIN" appended, so issuer id "123"
   * looks up "123ADMIN". A PORTIMA actor that is not found falls back to the "PORTIMADEFAULT"
   * actor. If that is also missing, the actor stays unchanged. Any other actor that is not found
   * gets its permissions from the group actors listed in its credentials. The session opened here
   * is always closed at the end.
   */
  public void completeActor(Actor actor)
  {
    Query query;
    final Session asession = sessionFactory.openSession();
    try
    {
      query = asession.createQuery("from Actor where issuerid=:login");
      query.setReadOnly(true);
      if (actor.getNetworkAccessType().equals("PORTIMA") && actor.getCredentials().equals("ADMIN"))
      {
        query.setString("login",actor.getIssuerId()+"ADMIN");
      }
      else
      {
        query.setString("login",actor.getIssuerId());
      }
      List<?> result = query.list();
      if (!result.isEmpty())
      {
        setActorFound(actor,(Actor)result.get(0));
      }
      else if (actor.getNetworkAccessType().equals("PORTIMA"))
      {
        // The same query is run again with only the parameter changed.
        query.setString("login","PORTIMADEFAULT");

        result = query.list();
        if (!result.isEmpty())
        {
          setActorFound(actor,(Actor)result.get(0));
        }
      }
      else
      {
        final List<String> aList = checkCredentials(actor.getCredentials());
        // The group candidates are all Actors of type 5. buildActorFromNTGroups keeps only those
        // whose issuer id appears in the credentials.
        query = asession.createQuery("from Actor where type=:ntgroup");
        query.setReadOnly(true);
        query.setInteger("ntgroup",5);
        result = query.list();
        // The profiles are reset first, so only group permissions remain. If no group matches, the
        // actor ends up with an empty profile list and its state unchanged.
        actor.setProfile(new ArrayList<Profile>());
        buildActorFromNTGroups(actor,(List<Actor>)result,aList,asession);
      }
    }
    finally
    {
      asession.close();
    }
  }

  /**
   * Leaves the Actor's UserRoles in place.
   */
  public boolean deleteActor(String issuerId)
  {
    return deleteActor(issuerId, false);
  }

  /**
   * Deletes the Actor if it exists and, on request, the UserRoles that refer to it. A missing
   * Actor keeps ok true and does not stop the role cleanup. The roles are first grouped by their
   * OpenLdapUser's userid. Each user is then loaded once, and for every role found earlier, that
   * user's active role for the same Actor and application is removed. The user is then saved. ok
   * is true only if every delete and save succeeds.
   */
  public boolean deleteActor(String issuerId, boolean deleteUserRoles)
  {
    boolean ok = true;
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final Actor actorToDelete = dao.getActor(issuerId);
    final List<UserRole> userRolesToDelete = dao.getUserRolesForIssuerId(issuerId);
    if (actorToDelete != null)
    {
      ok = dao.deleteActor(issuerId);
    }
    if (deleteUserRoles)
    {
      final Map<String, List<UserRole>> map = new HashMap<String, List<UserRole>>();
      for (UserRole userRoleToDelete : userRolesToDelete)
      {
        final String userid = userRoleToDelete.getOpenLdapUser().getUserid();
        if (!map.containsKey(userid))
        {
          map.put(userid, new ArrayList<UserRole>());
        }
        // Adds the UserRole to the list of the corresponding OpenLdapUser
        final List<UserRole> userRolesForOpenLdapUser = map.get(userid);
        userRolesForOpenLdapUser.add(userRoleToDelete);
      }
      // Removes the UserRoles from the corresponding OpenLdapUser entities
      final List<String> userids = new ArrayList<String>(map.keySet());
      for (String userid : userids)
      {
        // Removal goes through getUserRole, so only roles that are active today are found and
        // removed.
        final OpenLdapUser openLdapUser = dao.getOpenLdapUser(userid);
        final List<UserRole> userRolesForOpenLdapUser = map.get(userid);
        for (UserRole userRole : userRolesForOpenLdapUser)
        {
          final UserRole userRoleToDelete = getUserRole(openLdapUser, issuerId, Application.forCode(userRole.getApplication()));
          if (userRoleToDelete != null)
          {
            openLdapUser.getUserRoles().remove(userRoleToDelete);
          }
        }
        // Saves the updated OpenLdapUser entity
        ok &= dao.save(openLdapUser);
      }
      return ok;
    }
    else
    {
      return ok;
    }
  }

  /**
   * Returns false when the Actor has no BingoPermissions; otherwise returns the result of the DAO
   * removal.
   */
  public boolean deleteBingoPermissions(String issuerId)
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final BingoPermissions bingoPermissionsToDelete = dao.loadPermissions(issuerId);
    if (bingoPermissionsToDelete != null)
    {
      return dao.removePermissions(bingoPermissionsToDelete);
    }
    return false;
  }

  /**
   * Saves the Actor only when removeProfile reports a change. A missing Actor, or nothing removed,
   * returns false without touching the database.
   */
  public boolean deleteProfile(String issuerId,String profileName)
  {
    boolean success = false;
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final Actor actor = dao.getActor(issuerId);
    if (actor != null)
    {
      success = actor.removeProfile(profileName);
    }
    if (success)
    {
      success = dao.saveActor(actor);
    }
    return success;
  }

  /**
   * Removes userid's role for an Actor and application. superUserid must hold an active superuser
   * role for the same Actor and application. The role to remove is the first match by Actor and
   * application, active or not. The Actor must still exist.
   */
  public void deleteUserRole(final String superUserid,
                             final String userid,
                             final String actorIssuerId,
                             final Application application) throws UATServiceException
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final OpenLdapUser superOpenLdapUser = dao.getOpenLdapUser(superUserid);
    if (superOpenLdapUser == null)
    {
      throw new UATServiceException("OpenLdapUser not found (superuser)");
    }
    boolean isSuperUser = false;
    for (UserRole userRole : superOpenLdapUser.getUserRoles())
    {
      if ((userRole.getActorIssuerId()).equals(actorIssuerId) &&
          (userRole.getApplication()).equals(application.getCode()) &&
          userRole.isSuperuser() &&
          isActive(userRole))
      {
        isSuperUser = true;
        break;
      }
    }
    if (!isSuperUser)
    {
      final String message = "The OpenLdapUser with userid=" + superUserid + " is NOT the " +
              "superuser for the Actor with issuerId=" + actorIssuerId +
              " (application='" + application.getName() + "')";
      throw new UATServiceException(message);
    }
    final OpenLdapUser openLdapUser = (userid.equals(superUserid)) ? superOpenLdapUser : dao.getOpenLdapUser(userid);
    if (openLdapUser == null)
    {
      throw new UATServiceException("OpenLdapUser not found");
    }
    UserRole userRole = null;
    for (UserRole aUserRole : openLdapUser.getUserRoles())
    {
      if ((aUserRole.getActorIssuerId()).equals(actorIssuerId) &&
          (aUserRole.getApplication()).equals(application.getCode()))
      {
        userRole = aUserRole;
        break;
      }
    }
    if (userRole == null)
    {
      throw new UATServiceException("UserRole not found");
    }
    final Actor actor = dao.getActor(actorIssuerId);
    if (actor == null)
    {
      throw new UATServiceException("Actor not found");
    }
    openLdapUser.getUserRoles().remove(userRole);
    dao.save(openLdapUser);
  }

  /**
   * The field is not reset to null here, so a later init() on the same instance throws
   * UnsupportedOperationException.
   */
  public void destroy()
  {
    if (sessionFactory != null)
    {
      sessionFactory.close();
      log.info("UAT service destroyed (all database connections closed)");
    }
    else
    {
      log.info("UAT service destroyed (nothing to do)");
    }
  }

  /**
   * Collects every contract of the user's roles first, then keeps those marked active.
   */
  public List<ContractSummary> getActiveContracts(final String userid)
      throws UATServiceException {
    return filterActive(getAllContracts(userid));
  }

  /**
   * Active contracts first, then only those whose superuser id matches superUserid.
   */
  @Override
  public List<ContractSummary> getActiveContractsWithSuperuser(final String userid, final String superUserid) throws UATServiceException {
    return filterBySuperUserid(getActiveContracts(userid), superUserid);
  }

  /**
   * Returns the first active superuser role among the Actor's roles for the application, or null
   * when there is none.
   */
  public UserRole getActiveSuperUserRole(final String actorIssuerId,
                                         final Application application) throws UATServiceException
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final List<UserRole> userRoles = dao.getUserRolesForIssuerId(actorIssuerId);
    for (UserRole candidate : userRoles)
    {
      if (candidate.getApplication().equals(application.getCode()) &&
          candidate.isSuperuser() &&
          isActive(candidate))
      {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Returns the user's first active role for the application, whatever its Actor. This is the same
   * as getUserRole with a null Actor id.
   */
  public UserRole getActiveUserRole(final OpenLdapUser openLdapUser,
                                    final Application application)
      throws UATServiceException
  {
    for (UserRole userRole : openLdapUser.getUserRoles())
    {
      if ((userRole.getApplication()).equals(application.getCode()) && isActive(userRole))
      {
        return userRole;
      }
    }
    return null;
  }

  public Actor getActor(String issuerId)
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    return dao.getActor(issuerId);
  }

  /**
   * Lists the contracts the user may reach. A superuser role expands to every contract the DAO
   * returns for its Actor. Any other role contributes only its own UserContracts. Each summary
   * carries the role's current activity. Example: one superuser role over an Actor with three
   * contracts, plus a plain role with one UserContract, gives four summaries, sorted by
   * ContractSummary's natural order.
   */
  public List<ContractSummary> getAllContracts(final String userid) throws UATServiceException {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final OpenLdapUser openLdapUser = dao.getOpenLdapUser(userid);
    if (openLdapUser == null)
    {
      throw new UATServiceException("OpenLdapUser not found");
    }
    final List<ContractSummary> result = new ArrayList<ContractSummary>();
    for (UserRole userRole : openLdapUser.getUserRoles())
    {
      if (userRole.isSuperuser())
      {
        final List<Contract> contracts = dao.getContracts(userRole.getActorIssuerId());
        for (Contract contract : contracts)
        {
          result.add(new ContractSummary(openLdapUser, userRole, contract, isActive(userRole)));
        }
      }
      else
      {
        for (UserContract userContract : userRole.getUserContracts())
        {
          result.add(new ContractSummary(userContract, isActive(userRole)));
        }
      }
    }
    Collections.sort(result);
    return result;
  }

  @Override
  public List<ContractSummary> getAllContractsWithSuperuser(final String userid, final String superUserid) throws UATServiceException {
    return filterBySuperUserid(getAllContracts(userid), superUserid);
  }

  /**
   * Package-private listings straight from the DAO, with no filtering.
   */
  List<UserContract> getAllUserContracts()
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    return dao.getAllUserContracts();
  }

  List<UserRole> getAllUserRoles()
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    return dao.getAllUserRoles();
  }

  public BingoPermissions getBingoPermissions(String userid)
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    return dao.loadPermissions(userid);
  }

  public List<Contract> getContracts(String userid)
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    return dao.getContracts(userid);
  }

  /**
   * Passes the column "issuerId" to the DAO. Arrays.asList returns a fixed-size list backed by the
   * array, so callers cannot add to it or remove from it.
   */
  public List<String> getListOfIssuerIds(String issuerIdMask,
                                         int[] types,
                                         String[] issuers)
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final String[] ids = dao.getListOfActors("issuerId",issuerIdMask,types,issuers);
    return Arrays.asList(ids);
  }

  /**
   * Same as getListOfIssuerIds, but matches the mask against the "secid" column.
   */
  public List<String> getListOfIssuerIdsForSecid(String secidMask,
                                                 int[] types,
                                                 String[] issuers)
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final String[] ids = dao.getListOfActors("secid",secidMask,types,issuers);
    return Arrays.asList(ids);
  }

  /**
   * Lists every UserContract for the contract number, flagged with its role's activity. They are
   * sorted by Actor issuer id and then by userid. Example: (A2,u1), (A1,u9), (A1,u3) becomes
   * (A1,u3), (A1,u9), (A2,u1).
   */
  public List<ContractSummary> getNonSuperuserContractAuthorizations(final String contractNumber)
      throws UATServiceException
  {
    final List<ContractSummary> contractSummaries = new ArrayList<ContractSummary>();
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final List<UserContract> userContracts = dao.getUserContracts(contractNumber);
    for (UserContract userContract : userContracts)
    {
      final ContractSummary contractSummary = new ContractSummary(userContract, isActive(userContract.getUserRole()));
      contractSummaries.add(contractSummary);
    }
    Collections.sort(contractSummaries, new Comparator<ContractSummary>() {
      @Override
      public int compare(ContractSummary cs1, ContractSummary cs2)
      {
        if (cs1.getActorIssuerId().equals(cs2.getActorIssuerId()))
        {
          return cs1.getUserid().compareTo(cs2.getUserid());
        }
        else
        {
          return cs1.getActorIssuerId().compareTo(cs2.getActorIssuerId());
        }
      }
    });
    return contractSummaries;
  }

  public OpenLdapUser getOpenLdapUser(final String userid)
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    return dao.getOpenLdapUser(userid);
  }

  /**
   * Finds the user's first active V_CONNECT role and pairs it with that role's Actor. Each missing
   * link throws its own exception.
   */
  public SecidForOpenLdapUser getSecidForOpenLdapUser(final String userid) throws UATServiceException {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final OpenLdapUser openLdapUser = dao.getOpenLdapUser(userid);
    if (openLdapUser == null)
      throw new UATServiceException("OpenLdapUser not found");
    final UserRole userRole = getActiveUserRole(openLdapUser, Application.V_CONNECT);
    if (userRole == null)
      throw new UATServiceException("UserRole not found or inactive");
    final Actor actor = dao.getActor(userRole.getActorIssuerId());
    if (actor == null)
      throw new UATServiceException("Actor not found");
    return new SecidForOpenLdapUser(userRole, actor);
  }

  /**
   * The user is checked first, so an unknown userid throws instead of returning an empty list.
   * Inactive superuser roles are included, each flagged with isActive.
   */
  public List<SuperuserRoleSummary> getSuperuserRoles(final String superUserid) throws UATServiceException {
    final List<SuperuserRoleSummary> superuserRoleSummaries = new ArrayList<SuperuserRoleSummary>();
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final OpenLdapUser openLdapUser = dao.getOpenLdapUser(superUserid);
    if (openLdapUser == null)
    {
      throw new UATServiceException("OpenLdapUser not found");
    }
    final List<UserRole> userRoles = dao.getSuperuserRoles(superUserid);
    for (UserRole userRole : userRoles)
    {
      final SuperuserRoleSummary superuserRoleSummary = new SuperuserRoleSummary(userRole, isActive(userRole));
      superuserRoleSummaries.add(superuserRoleSummary);
    }
    return superuserRoleSummaries;
  }

  public Map<String, String> getUserIdsForContract(final String contractNumber)
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    return dao.getUserIdsForContract(contractNumber);
  }

  public List<UserRole> getUserRolesForIssuerId(final String actorIssuerId,
                                                final Application application)
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    return dao.getUserRolesForIssuerId(actorIssuerId, application);
  }

  /**
   * Builds the session factory once; a second call throws. A failed Hibernate build is logged and
   * rethrown, and leaves sessionFactory null, so init() can be tried again.
   */
  public void init()
  {
    if (sessionFactory != null)
    {
      throw new UnsupportedOperationException("init() is already called on this UAT service");
    }
    final long t1 = System.currentTimeMillis();
    try
    {
      final Configuration cfg = new Configuration().configure(hibernateResourceLocation);
      // Construction of connection can be influenced by system properties:
      //   -Diss.hibernate.connection.username=TheUsername
      //   -Diss.hibernate.connection.password=ThePassword
      final String username = System.getProperty("iss.hibernate.connection.username");
      // The VM-property username and password are applied only when the configuration names no
      // datasource, because a datasource brings its own connection settings.
      if ((username != null) && (cfg.getProperty("hibernate.connection.datasource") == null))
      {
        cfg.setProperty("hibernate.connection.username", username);
        log.info("'hibernate.connection.username' property configured from VM argument 'iss.hibernate.connection.username'");
      }
      final String password = System.getProperty("iss.hibernate.connection.password");
      if ((password != null) && (cfg.getProperty("hibernate.connection.datasource") == null))
      {
        cfg.setProperty("hibernate.connection.password", password);
        log.info("'hibernate.connection.password' property configured from VM argument 'iss.hibernate.connection.password'");
      }
      sessionFactory = cfg.buildSessionFactory();
      final long t2 = System.currentTimeMillis();
      log.info("Hibernate initialisation took : " + (t2 - t1) + " milliseconds");
    }
    catch (HibernateException e)
    {
      log.error(e.getMessage());
      throw e;
    }
  }

  /**
   * Works by whole days: the start date counts as active, the end date does not. Example: start 1
   * March and end 5 March is active from 1 to 4 March. A null end date means the role never ends.
   * The start date must not be null; the role-creating methods here always set one.
   */
  public boolean isActive(final UserRole userRole)
  {
    final Date now = stripTime(toGregorianCalendar(new Date()));
    final Date startDate = userRole.getStartDate();
    final Date endDate = userRole.getEndDate();
    if (startDate.getTime() > now.getTime())
    {
      // Start date in future
      return false;
    }
    if ((endDate != null) && (now.getTime() >= endDate.getTime()))
    {
      // End date in past
      return false;
    }
    return true;
  }

  /**
   * Sets the finInfo flag on userid's V_CONNECT role for an Actor. superUserid must hold an active
   * V_CONNECT superuser role for that Actor. The target role must be active today, because
   * getUserRole finds only active roles. Unlike addUserRole, the target user is always loaded
   * again, and the role itself is what gets saved.
   */
  public void setFinInfo(final String superUserid,
                         final String userid,
                         final String actorIssuerId,
                         final boolean finInfo) throws UATServiceException
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final OpenLdapUser superOpenLdapUser = dao.getOpenLdapUser(superUserid);
    if (superOpenLdapUser == null)
    {
      throw new UATServiceException("OpenLdapUser not found (superuser)");
    }
    boolean isSuperUser = false;
    for (UserRole userRole : superOpenLdapUser.getUserRoles())
    {
      if ((userRole.getActorIssuerId()).equals(actorIssuerId) &&
          (userRole.getApplication()).equals(Application.V_CONNECT.getCode()) &&
          userRole.isSuperuser() &&
          isActive(userRole))
      {
        isSuperUser = true;
        break;
      }
    }
    if (!isSuperUser)
    {
      final String message = "The OpenLdapUser with userid=" + superUserid + " is NOT the " +
              "superuser for the Actor with issuerId=" + actorIssuerId +
              " (application='" + Application.V_CONNECT.getName() + "')";
      throw new UATServiceException(message);
    }
    final OpenLdapUser openLdapUser = dao.getOpenLdapUser(userid);
    if (openLdapUser == null)
    {
      throw new UATServiceException("OpenLdapUser not found");
    }
    final UserRole userRoleToModify = getUserRole(openLdapUser, actorIssuerId, Application.V_CONNECT);
    if (userRoleToModify == null)
    {
      throw new UATServiceException("UserRole not found");
    }
    userRoleToModify.setFinInfo(finInfo);
    dao.save(userRoleToModify);
  }

  /**
   * Makes superUserid the superuser of an Actor for an application, replaces any previous
   * superuser, and points every other role of that Actor at the new superuser. For V_CONNECT, the
   * user may hold V_CONNECT roles, of any kind and activity, for this Actor only. For EB_CONNECT,
   * the user may be superuser of only one Actor. Saving the new or promoted role must succeed, or
   * an exception is thrown before the other roles are touched.
   */
  public void setSuperUserForActor(final String actorIssuerId,
                                   final String superUserid,
                                   final Application application) throws UATServiceException
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final Actor actor = dao.getActor(actorIssuerId);
    if (actor == null)
    {
      throw new UATServiceException("Actor not found");
    }
    final OpenLdapUser openLdapUser = dao.getOpenLdapUser(superUserid);
    if (openLdapUser == null)
    {
      throw new UATServiceException("OpenLdapUser not found");
    }
    UserRole existingUserRole = null;
    for (UserRole userRole : openLdapUser.getUserRoles())
    {
      if (application == Application.V_CONNECT &&
          userRole.getApplication().equals(Application.V_CONNECT.getCode()) &&
          !userRole.getActorIssuerId().equals(actorIssuerId))
      {
        throw new UATServiceException("UserRole already exists for application " +
            Application.V_CONNECT.getName() + ": " + userRole.getActorIssuerId());
      }
      if (application == Application.EB_CONNECT &&
          userRole.getApplication().equals(Application.EB_CONNECT.getCode()) &&
          userRole.isSuperuser() &&
          !userRole.getActorIssuerId().equals(actorIssuerId))
      {
        throw new UATServiceException("Super UserRole already exists for application " +
            Application.EB_CONNECT.getName() + ": " + userRole.getActorIssuerId());
      }
      // There is no break here, so when the user holds several roles for this Actor and
      // application, the last one in the collection is chosen.
      if ((userRole.getActorIssuerId()).equals(actorIssuerId) &&
          (userRole.getApplication()).equals(application.getCode()))
      {
        existingUserRole = userRole;
      }
    }
    final List<UserRole> userRolesForActorIssuerId = dao.getUserRolesForIssuerId(actorIssuerId, application);
    UserRole currentSuperUserRole = null;
    for (UserRole userRole : userRolesForActorIssuerId)
    {
      if (userRole.isSuperuser())
      {
        currentSuperUserRole = userRole;
        break;
      }
    }
    // The old superuser role is deleted when it belongs to another user, or when the new user has
    // no role yet. Example: X is superuser of A and Y holds a plain role for A. X's superuser role
    // is removed and Y's role is promoted. If X calls again for A, nothing is removed.
    if ((currentSuperUserRole != null) &&
        ((existingUserRole == null) ||
            !(currentSuperUserRole.getOpenLdapUser().getUserid()).equals(existingUserRole.getOpenLdapUser().getUserid())))
    {
      // Removes the existing super UserRole
      currentSuperUserRole.getOpenLdapUser().getUserRoles().remove(currentSuperUserRole);
      dao.save(currentSuperUserRole.getOpenLdapUser());
      // It is also dropped from the working list so that the loop at the end does not save it
      // again.
      userRolesForActorIssuerId.remove(currentSuperUserRole);
    }
    if (existingUserRole != null)
    {
      // Updates the existing UserRole with the Actor to the super UserRole
      existingUserRole.setSuperUserid(superUserid);
      existingUserRole.setSuperuser(true);
      existingUserRole.setStartDate(stripTime(new GregorianCalendar()));
      existingUserRole.setEndDate(null);
      existingUserRole.setFinInfo(application == Application.V_CONNECT);
      // A superuser reaches every contract of the Actor through getAllContracts, and
      // setUserContracts refuses superusers, so contracts the role held before are cleared.
      existingUserRole.getUserContracts().clear();
    }
    else
    {
      // Creates a super UserRole for the Actor with the corresponding OpenLdapUser
      final UserRole userRole = new UserRole();
      userRole.setOpenLdapUser(openLdapUser);
      openLdapUser.getUserRoles().add(userRole);
      userRole.setActorIssuerId(actorIssuerId);
      userRole.setSuperUserid(openLdapUser.getUserid());
      userRole.setApplication(application.getCode());
      userRole.setSuperuser(true);
      userRole.setStartDate(stripTime(new GregorianCalendar()));
      if (application == Application.V_CONNECT)
      {
        userRole.setFinInfo(true);
      }
      userRole.setUserContracts(Collections.<UserContract>emptyList());
    }
    boolean ok = dao.save(openLdapUser);
    if (ok)
    {
      final String message = "The superuser for the Actor with issuerId='" + actor.getIssuerId() + "' " +
              "is set to the OpenLdapUser with userid='" + openLdapUser.getUserid() + "' (application='" + application.getName() + "')";
      log.info(message);
    }
    else
    {
      final String message = "Error while persisting the UserRole for the Actor with issuerId='" + actor.getIssuerId() + "' " +
              "and the OpenLdapUser with userid='" + openLdapUser.getUserid() + "' (application='" + application.getName() + "')";
      log.error(message);
      throw new UATServiceException(message);
    }
    // Modifies the superuser of the remaining UserRole's
    boolean finalOk = true;
    // All remaining roles are tried even after a failed save. Failures are logged one by one, and
    // a single exception is thrown at the end.
    for (UserRole userRole : userRolesForActorIssuerId)
    {
      // The new superuser's own roles are skipped, because that OpenLdapUser was saved above.
      if (userRole.getOpenLdapUser().getUserid().equals(superUserid))
      {
        continue;
      }
      userRole.setSuperUserid(superUserid);
      boolean thisOk = dao.save(userRole.getOpenLdapUser());
      if (!thisOk)
      {
        final String message = "Error while persisting the UserRole for the Actor with issuerId='" + actor.getIssuerId() + "' " +
                "and the OpenLdapUser with userid='" + userRole.getOpenLdapUser().getUserid() + "' (application='" + application.getName() + "')";
        log.error(message);
      }
      finalOk &= thisOk;
    }
    if (!finalOk)
    {
      final String message = "Error while persisting 1 or more UserRole instances for the Actor with issuerId='" + actor.getIssuerId() + "" +
              "(application='" + application.getName() + "')";
      log.error(message);
      throw new UATServiceException(message);
    }
  }

  /**
   * Replaces the EB_CONNECT contracts of userid's role for an Actor. superUserid must hold an
   * active EB_CONNECT superuser role for that Actor. The target role must be active and must not
   * be a superuser role. Every entry is checked before anything changes, so one invalid contract
   * leaves the existing set as it was. An empty map removes all of the role's contracts.
   */
  public void setUserContracts(final String superUserid,
                               final String userid,
                               final String actorIssuerId,
                               final Map<String, ContractRole> contracts) throws UATServiceException
  {
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final OpenLdapUser superOpenLdapUser = dao.getOpenLdapUser(superUserid);
    if (superOpenLdapUser == null)
    {
      throw new UATServiceException("OpenLdapUser not found (superuser)");
    }
    boolean isActiveSuperUser = false;
    for (UserRole userRole : superOpenLdapUser.getUserRoles())
    {
      if ((userRole.getActorIssuerId()).equals(actorIssuerId) &&
          (userRole.getApplication()).equals(Application.EB_CONNECT.getCode()) &&
          userRole.isSuperuser() &&
          isActive(userRole))
      {
        isActiveSuperUser = true;
        break;
      }
    }
    if (!isActiveSuperUser)
    {
      final String message = "The OpenLdapUser with userid=" + superUserid + " is NOT the " +
              "active superuser for the Actor with issuerId=" + actorIssuerId +
              " (application='" + Application.EB_CONNECT.getName() + "')";
      throw new UATServiceException(message);
    }
    final OpenLdapUser openLdapUser = (userid.equals(superUserid)) ? superOpenLdapUser : dao.getOpenLdapUser(userid);
    if (openLdapUser == null)
    {
      throw new UATServiceException("OpenLdapUser not found");
    }
    final UserRole userRole = getUserRole(openLdapUser, actorIssuerId, Application.EB_CONNECT);
    if (userRole == null)
    {
      throw new UATServiceException("UserRole not found");
    }
    if (userRole.isSuperuser())
    {
      throw new UATServiceException("Cannot set contracts for superuser");
    }
    // The Actor's contracts are indexed by number. If two share a number, the later one wins.
    final Map<String, Contract> actorContracts = new HashMap<String, Contract>();
    for (Contract contract : dao.getContracts(actorIssuerId))
    {
      actorContracts.put(contract.getNumber(), contract);
    }
    for (Map.Entry<String, ContractRole> entry : contracts.entrySet())
    {
      final String contractNumber = entry.getKey();
      final ContractRole contractRole = entry.getValue();
      final Contract actorContract = actorContracts.get(contractNumber);
      // Controleert of Actor gemachtigd is voor het contract met contractNumber
      if (actorContract == null)
      {
        throw new UATServiceException("Superuser " + superUserid + " is not authorized " +
                "for contract " + contractNumber + " (actorIssuerId=" + actorIssuerId + ")");
      }
      // Controleert of de rol bij de Actor en de OpenLdapUser
      // consistent zijn
      if (actorContract.getRole().equals("C") && contractRole == ContractRole.MUTATION)
      {
        throw new UATServiceException("Superuser " + superUserid + " is not authorized " +
                "for mutations of contract " + contractNumber +
                " (actorIssuerId=" + actorIssuerId);
      }
    }
    // Verwijdert UserContract's die niet voorkomen in de parameter contracts
    userRole.getUserContracts().clear();
    // Maakt UserContract's voor alle entries in de map contracts
    for (Map.Entry<String, ContractRole> entry : contracts.entrySet())
    {
      final String mapContractNumber = entry.getKey();
      final ContractRole mapContractRole = entry.getValue();
      final UserContract userContract = new UserContract();
      userContract.setUserRole(userRole);
      userRole.getUserContracts().add(userContract);
      userContract.setContractNumber(mapContractNumber);
      userContract.setRole(mapContractRole.getCode());
    }
    dao.save(openLdapUser);
  }

  /**
   * Changes the dates of userid's role for an Actor and application after the same
   * active-superuser check as addUserRole. Here a start date equal to the end date is accepted,
   * and isActive then treats the role as active on no day. The target role must be active today,
   * and it is saved directly.
   */
  public void setUserRoleDateRange(final String superUserid,
                                   final String userid,
                                   final String actorIssuerId,
                                   final Application application,
                                   final Date startDate,
                                   final Date endDate) throws UATServiceException
  {
    final Date strippedStartDate = stripTime(toGregorianCalendar(startDate));
    final Date strippedEndDate = stripTime(toGregorianCalendar(endDate));
    if (strippedStartDate == null)
    {
      throw new UATServiceException("startDate is mandatory");
    }
    if ((strippedEndDate != null) && (strippedStartDate.getTime() > strippedEndDate.getTime()))
    {
      throw new UATServiceException("startDate not before endDate");
    }
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    final OpenLdapUser superOpenLdapUser = dao.getOpenLdapUser(superUserid);
    if (superOpenLdapUser == null)
    {
      throw new UATServiceException("OpenLdapUser not found (superuser)");
    }
    boolean isSuperUser = false;
    for (UserRole userRole : superOpenLdapUser.getUserRoles())
    {
      if ((userRole.getActorIssuerId()).equals(actorIssuerId) &&
          (userRole.getApplication()).equals(application.getCode()) &&
          userRole.isSuperuser() &&
          isActive(userRole))
      {
        isSuperUser = true;
        break;
      }
    }
    if (!isSuperUser)
    {
      final String message = "The OpenLdapUser with userid=" + superUserid + " is NOT the " +
              "superuser for the Actor with issuerId=" + actorIssuerId +
              " (application='" + application.getName() + "')";
      throw new UATServiceException(message);
    }
    final OpenLdapUser openLdapUser = dao.getOpenLdapUser(userid);
    if (openLdapUser == null)
    {
      throw new UATServiceException("OpenLdapUser not found");
    }
    final UserRole userRoleToModify = getUserRole(openLdapUser, actorIssuerId, application);
    if (userRoleToModify == null)
    {
      throw new UATServiceException("UserRole not found");
    }
    userRoleToModify.setStartDate(strippedStartDate);
    userRoleToModify.setEndDate(strippedEndDate);
    dao.save(userRoleToModify);
  }

  /**
   * Also brings the Actor's EB_CONNECT UserContracts in line with the new lists.
   */
  public void updateBingoPermissions(final String actorIssuerId,
                                     final List<String> consultaties,
                                     final List<String> mutaties)
  {
    updateBingoPermissions(actorIssuerId, consultaties, mutaties, true);
  }

  /**
   * Wijzigt de bestaande {@link BingoPermissions} instance van een Actor.
   *
   * <p>Als nog geen {@link BingoPermissions} instance voor de Actor
   * bestaat, wordt er een aangemaakt.</p>
   *
   * <p>Als er consultatie- en/of mutatiecontracten zijn, dan worden deze
   * bewaard als een {@link Contract} instance.</p>
   *
   * @param actorIssuerId het identificatienummer van de Actor
   * @param consultaties de lijst van nieuw aan te maken consultatiecontracten
   * @param mutaties de lijst van nieuw aan te maken mutatiecontracten
   * @param updateUserContracts <code>true</code> om in EasyBusiness Connect
   *                            corresponderende {@link UserContract}'s aan te passen als
   *                            een relatienummer bij Bingo verwijderd is,
   *                            <code>false</code> om de corresponderende
   *                            {@link UserContract}'s in EasyBusiness Connect niet aan te
   *                            passen
   */
  void updateBingoPermissions(String actorIssuerId, List<String> consultaties, List<String> mutaties, boolean updateUserContracts) {
    // Before updating UserContract's
    final UATServiceDAO dao = new UATServiceDAO(sessionFactory);
    // The old permissions are deleted first. The same instance is then reused with its id reset to
    // 0 before it is saved again.
    BingoPermissions bingoPermissionsToUpdate = dao.loadPermissions(actorIssuerId);
    if (bingoPermissionsToUpdate != null)
    {
      dao.removePermissions(bingoPermissionsToUpdate);
      bingoPermissionsToUpdate.setId(0L);
    }
    else
    {
      bingoPermissionsToUpdate = new BingoPermissions();
    }
    // When both lists are null, the permissions stay deleted and nothing new is saved. Empty lists
    // still save an instance with no contracts.
    if ((consultaties != null) || (mutaties != null))
    {
      final Collection<Contract> theContracts = new TreeSet<Contract>();
      if (consultaties != null)
      {
        for (String contractNumber : consultaties)
        {
          final Contract ac = new Contract();
          ac.setNumber(contractNumber);
          ac.setRole("C");
          theContracts.add(ac);
        }
      }
      if (mutaties != null)
      {
        for (String contractNumber : mutaties)
        {
          final Contract ac = new Contract();
          ac.setNumber(contractNumber);
          ac.setRole("M");
          theContracts.add(ac);
        }
      }
      bingoPermissionsToUpdate.setUserid(actorIssuerId);
      bingoPermissionsToUpdate.setContract(theContracts);
      dao.save(bingoPermissionsToUpdate);
    }
    // Updates the corresponding UserContract's
    if (!updateUserContracts)
    {
      return;
    }
    // Brings each EB_CONNECT role of the Actor in line with the new lists. A contract in neither
    // list is removed. A contract only among the consultaties is set to consultation. A contract
    // among the mutaties is kept as it is. Example: 100(M), 200(M) and 300(C) with consultaties
    // [200] and mutaties [300] leaves 200 as consultation and 300 unchanged, and removes 100. When
    // both lists are null, every UserContract is removed.
    final List<UserRole> userRolesForActorIssuerId = getUserRolesForIssuerId(actorIssuerId, Application.EB_CONNECT);
    for (UserRole userRole : userRolesForActorIssuerId)
    {
      boolean saveOpenLdapUser = false;
      // Verzamelt UserContract's die verwijderd moeten worden;
      // deze te verwijderen UserContract's kunnen niet rechtstreeks
      // uit 'userRole.getUserContracts()' verwijderd worden,
      // want dit zou ConcurrentModificationException's veroorzaken
      final List<UserContract> userContractsForRemoval = new ArrayList<UserContract>();
      for (UserContract userContract : userRole.getUserContracts())
      {
        final String contractNumber = userContract.getContractNumber();
        final boolean inConsultaties = (consultaties != null) && consultaties.contains(contractNumber);
        final boolean inMutaties = (mutaties != null) && mutaties.contains(contractNumber);
        if (!inConsultaties && !inMutaties)
        {
          // UserContract kan verwijderd worden,
          userContractsForRemoval.add(userContract);
          continue;
        }
        if (!inMutaties)
        {
          // UserContract krijgt alleen nog consultatierechten
          userContract.setRole(ContractRole.CONSULTATION.getCode());
          saveOpenLdapUser = true;
        }
      }
      if (!userContractsForRemoval.isEmpty())
      {
        // Effectief verwijderen 1 of meerdere UserContract's
        userRole.getUserContracts().removeAll(userContractsForRemoval);
        saveOpenLdapUser = true;
      }
      if (saveOpenLdapUser)
      {
        // The owning OpenLdapUser is saved only when a contract was removed or downgraded.
        dao.save(userRole.getOpenLdapUser());
      }
    }
  }
}

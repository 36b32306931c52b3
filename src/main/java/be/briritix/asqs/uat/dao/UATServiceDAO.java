/*
 * Reads and writes the access-control records (actors, services, permissions, contracts, LDAP
 * users and their roles) through Hibernate and hands plain lists, maps and arrays back to callers.
 * Every public method opens its own session from the shared factory and closes it before
 * returning, so no entity stays attached to a session between calls. Read methods run read-only
 * queries, copy or reshape the results, and return null or an empty collection when nothing
 * matches. Write methods wrap a single transaction, report success as a boolean instead of
 * throwing, and pass through close, which rolls back any transaction left uncommitted.
 */
package be.briritix.asqs.uat.dao;

import be.iib.bingo.BingoPermissions;
import be.iib.bingo.Contract;
import be.iib.security.Actor;
import be.iib.security.Profile;
import be.iib.security.Service;
import be.briritix.asqs.uat.model.OpenLdapUser;
import be.briritix.asqs.uat.model.UserContract;
import be.briritix.asqs.uat.model.UserRole;
import be.briritix.asqs.uat.service.Application;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class UATServiceDAO {
	
	public static final String ACTOR_ISSUERID = "issuerId";
	public static final String ACTOR_SECID = "secid";
	
	private static final Logger log = Logger.getLogger(UATServiceDAO.class);
	/**
	 * Sole shared state; each method opens and closes its own session from it, so calls do not
	 * depend on one another's order.
	 */
	private SessionFactory sessionFactory;

	/**
	 * Creates the DAO on top of the given Hibernate session factory.
	 * 
	 * @param aSessionFactory
	 *            the factory used to open sessions
	 */
	public UATServiceDAO(SessionFactory aSessionFactory) {
		super();
		sessionFactory = aSessionFactory;
	}
	
	/**
	 * Looks the actor up by issuer id in a separate session through getActor, then deletes it in a
	 * new one; returns true even when no actor matches, so true means "no such actor remains", not
	 * "a row was removed".
	 */
	public boolean deleteActor(String actorid){
		Session asession = null;
		Transaction t = null;
    	   try {
    		   Actor actorToDelete = getActor(actorid);
    		   if (actorToDelete != null){
		        	asession = sessionFactory.openSession();
		            t = asession.beginTransaction();
		            asession.delete(actorToDelete);
		            t.commit();
    		   }
	            return true;
	        } catch (HibernateException e) {
	        	log.error(e.getMessage());
	            return false;
	        } finally {
	        	close(asession, t);
	        }
    }

	/**
     * Delete a service.
     *
     * @param aService
     */
    public boolean deleteService(Service aService){
    	Session asession = null;
    	Transaction t = null;
    	   try {
		        	asession = sessionFactory.openSession();
		            t = asession.beginTransaction();
		            asession.delete(aService);
		            t.commit();
	            return true;
	        } catch (HibernateException e) {
	        	log.error(e.getMessage());
	            return false;
	        } finally {
	        	close(asession, t);
	        }
    }
    
	/**
	 * Matches the issuer id exactly as given, with no case change; when several actors share it
	 * only the first row is returned, and null when none do.
	 */
	public Actor getActor(String issuerid){
			 	
    	Session asession = sessionFactory.openSession();
 		Query query = asession.createQuery("from Actor where issuerid=:login");
 		query.setReadOnly(true);
 		query.setString("login",issuerid);
 		List<?> result = query.list();
 		Actor actor = null;
 		if(result.size()>0){
 			actor = (Actor) result.get(0);
 		}
 		asession.close();
 		return actor;
	}
	
	
	public List<Actor> getActors(){
		List<Actor> actors = new ArrayList<Actor>();
    	Session asession = sessionFactory.openSession();
 		Query query = asession.createQuery("from Actor order by id");
 		query.setReadOnly(true);
 		List<?> result = query.list();
 		for(int i=0;i<result.size();i++){
 			actors.add((Actor)result.get(i));
 		}
 		asession.close();
 		return actors;
	}

	/**
	 * Same query as getActors but keeps only each actor's issuer id, in id order.
	 */
	public List<String> getAllActors() {
		List<String> issuerIds = new ArrayList<String>();
    	Session asession = sessionFactory.openSession();
 		Query query = asession.createQuery("from Actor order by id");
 		query.setReadOnly(true);
 		List<?> result = query.list();
 		for(int i=0;i<result.size();i++){
 			Actor actor = (Actor) result.get(i);
 			issuerIds.add(actor.getIssuerId());
 		}
 		asession.close();
 		return issuerIds;
	}

	public List<UserContract> getAllUserContracts() {
		Session asession = sessionFactory.openSession();
		Query query = asession.createQuery("from UserContract");
		query.setReadOnly(true);
		List<UserContract> result = query.list();
		// Copied into a new ArrayList before the session closes, so the caller gets a plain list
		// independent of the query result.
		List<UserContract> userContracts = new ArrayList<UserContract>(result);
		asession.close();
		return userContracts;
	}

	public List<UserRole> getAllUserRoles() {
		Session asession = sessionFactory.openSession();
		Query query = asession.createQuery("from UserRole");
		query.setReadOnly(true);
		List<UserRole> result = query.list();
		List<UserRole> userRoles = new ArrayList<UserRole>(result);
		asession.close();
		return userRoles;
	}

	public List<BingoPermissions> getBingoPermissions(){
		List<BingoPermissions> bingoPermissions = new ArrayList<BingoPermissions>();
    	Session asession = sessionFactory.openSession();
 		Query query = asession.createQuery("from BingoPermissions order by id");
 		query.setReadOnly(true);
 		List<?> result = query.list();
 		for(int i=0;i<result.size();i++){
 			bingoPermissions.add((BingoPermissions)result.get(i));
 		}
 		asession.close();
 		return bingoPermissions;
	}
	
	/**
	 * Collects the contracts of every permission row for the user id into one list, so two rows
	 * with two contracts each give four entries; an unknown user yields an empty list.
	 */
	public List<Contract> getContracts(String userid){
        Collection<Contract> contracts = new ArrayList<Contract>();
    	Session asession = sessionFactory.openSession();
 		Query query = asession.createQuery("from BingoPermissions where userid=:login");
 		query.setReadOnly(true);
 		query.setString("login",userid);
 		List<BingoPermissions> result = query.list();
 		if(!result.isEmpty()){
 			for(BingoPermissions aBingoPermissions : result){
 				contracts.addAll(aBingoPermissions.getContract());
 			}
 		}
 		asession.close();
		return new ArrayList<Contract>(contracts);
	}
	
	/**
	 * Returns the issuer ids of actors whose selectionField matches issuerid as a LIKE pattern,
	 * optionally narrowed to the given actor types.
	 */
	public String[] getListOfActors(String selectionField, String issuerid, 
			int[] types, String[] issuers){
		// selectionField is concatenated into the query text, so it is checked first to be a
		// dotted identifier path; anything else throws before a session is opened.
		if (!isPropertyPath(selectionField)) {
			throw new IllegalArgumentException("Invalid selection field: " + selectionField);
		}
        Session asession = sessionFactory.openSession();
 		StringBuilder typeSelector = new StringBuilder();
 		// Builds an OR group over the types, for example {1, 3} becomes " and (type = 1 or type =
 		// 3)"; null or empty types adds no condition.
 		if(types != null && types.length > 0){
 			typeSelector.append(" and (");
 			for(int i =0;i < types.length;i++){
 				if(i > 0){
 					typeSelector.append(" or ");
 				}
 				typeSelector.append("type = ").append(String.valueOf(types[i]));
 			}
 			typeSelector.append(")");
 		}
 		StringBuilder issuerSelector = new StringBuilder();
 		if(issuers != null && issuers.length > 0){
 			issuerSelector.append(" and (");
 			for(int i =0;i < issuers.length;i++){
 				if(i > 0){
 					issuerSelector.append(" or ");
 				}
 				issuerSelector.append("issuer = '").append(
 						String.valueOf(issuers[i])).append("'");
 			}
 			issuerSelector.append(")");
 		}
 		Query query = asession.createQuery("from Actor where "+selectionField+" like :parm"+
 						typeSelector);
 		query.setReadOnly(true);
 		// The pattern is upper-cased and '*' becomes the LIKE wildcard, so "ab*" is bound as
 		// "AB%"; a null issuerid throws here.
 		query.setString("parm",issuerid.toUpperCase().replace('*', '%'));
 		List<?> result = query.list();
 		String[] ids = new String[result.size()];
 		for(int i=0;i<result.size();i++){
 			ids[i] =((Actor) result.get(i)).getIssuerId(); 
 		}
 		asession.close();
 		return ids;
	}
	
	/**
	 * Accepts one or more Java identifiers joined by dots, such as "profile.id"; the -1 split
	 * limit keeps trailing empty parts, so "a.", ".a" and "a..b" are all rejected.
	 */
	private static boolean isPropertyPath(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		for (String part : path.split("\\.", -1)) {
			if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 1; i < part.length(); i++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns the first LDAP user with the id, or null, with its roles and each role's contracts
	 * sorted in their natural order.
	 */
	public OpenLdapUser getOpenLdapUser(String userid){
			 	
    	Session asession = sessionFactory.openSession();
 		Query query = asession.createQuery("from OpenLdapUser where userid=:userid");
 		query.setReadOnly(true);
 		query.setString("userid",userid);
 		List<?> result = query.list();
 		OpenLdapUser openLdapUser = null;
 		if(result.size()>0){
 			openLdapUser = (OpenLdapUser) result.get(0);
 		}
 		asession.close();
 		if (openLdapUser != null){
 			// Sorting happens after the session is closed and works on the entity's own lists, so
 			// the role and contract types must be Comparable.
 			Collections.sort(openLdapUser.getUserRoles());
 			for (UserRole userRole : openLdapUser.getUserRoles()){
 				Collections.sort(userRole.getUserContracts());
 			}
 		}
 		return openLdapUser;
	}
	
	public List<UserRole> getSuperuserRoles(String superUserid){
			 	
    	Session asession = sessionFactory.openSession();
 		Query query = asession.createQuery("from UserRole where superUserid=:superUserid");
 		query.setReadOnly(true);
 		query.setString("superUserid",superUserid);
 		List<UserRole> result = query.list();
 		List<UserRole> userRoles = new ArrayList<UserRole>(result);
 		asession.close();
 		return userRoles;
	}
	
	public List<UserContract> getUserContracts(String contractNumber){
			 	
    	Session asession = sessionFactory.openSession();
 		Query query = asession.createQuery("from UserContract where contractNumber=:contractNumber");
 		query.setReadOnly(true);
 		query.setString("contractNumber",contractNumber);
 		List<UserContract> result = query.list();
 		List<UserContract> userContracts = new ArrayList<UserContract>(result);
 		asession.close();
 		return userContracts;
	}
	
	/**
	 * Maps each user id holding the contract number to that contract's role; if one user has the
	 * number more than once, the last row read wins.
	 */
	public Map<String, String> getUserIdsForContract(String aContract) {
		Session asession = sessionFactory.openSession();
        Query query = asession.createQuery("from Contract where number=:contractnumber");
        query.setReadOnly(true);
        query.setString("contractnumber", aContract);
        List<Contract> result = query.list();
        Map<String, String> bingoperm = new HashMap<String, String>();
		for(Contract contractFound : result){
			bingoperm.put(contractFound.getPermissions().getUserid(), contractFound.getRole());
		}
        asession.close();
		return bingoperm;
	}
	
	public List<UserRole> getUserRolesForIssuerId(String issuerId){
		Session asession = sessionFactory.openSession();
 		Query query = asession.createQuery("from UserRole where actorIssuerId=:issuerId");
 		query.setReadOnly(true);
 		query.setString("issuerId",issuerId);
 		List<UserRole> result = query.list();
 		List<UserRole> userRoles = new ArrayList<UserRole>(result);
 		asession.close();
 		return userRoles;
	}
	
	/**
	 * Requires a non-null application, whose code is bound as the filter, and every returned role
	 * must link to a user with a non-null userid for the sort to work.
	 */
	public List<UserRole> getUserRolesForIssuerId(final String issuerId, final Application application){
		Session asession = sessionFactory.openSession();
 		Query query = asession.createQuery("from UserRole where actorIssuerId=:issuerId and application=:application");
 		query.setReadOnly(true);
 		query.setString("issuerId",issuerId);
 		query.setString("application",application.getCode());
 		List<UserRole> result = query.list();
 		List<UserRole> userRoles = new ArrayList<UserRole>(result);
 		asession.close();
 		// Orders the roles by the linked user's id ignoring case, so "bob" sorts before "Carl".
 		Collections.sort(userRoles, new Comparator<UserRole>(){
			@Override
			public int compare(UserRole role1, UserRole role2) {
				OpenLdapUser openLdapUser1 = role1.getOpenLdapUser();
				OpenLdapUser openLdapUser2 = role2.getOpenLdapUser();
				return openLdapUser1.getUserid().compareToIgnoreCase(openLdapUser2.getUserid());
			}
        });
 		return userRoles;
	}	

	/**
     * Check if a connection to the DB can be made
     *
     */
	public boolean isAlive() {
		boolean blnResult = false;
		Session asession = sessionFactory.openSession();
 		Query query = asession.createQuery("from BingoPermissions");
 		query.setReadOnly(true);
 		List<?> result = query.list();
 		if(result.size()>0){
 			blnResult = true;
 		}
        asession.close();
		return blnResult;
	}
	
	/**
	 * Every row for the user is looped over and the last one read is kept, so with several matches
	 * the result is whichever the database returned last; null when none exist.
	 */
	public BingoPermissions loadPermissions(String theUser){
		 	
    	Session asession = sessionFactory.openSession();
 		Query query = asession.createQuery("from BingoPermissions where userid=:login");
 		query.setReadOnly(true);
 		query.setString("login",theUser);
 		List<?> result = query.list();
 		BingoPermissions permfound = null;
 		if(result.size()>0){
 			for(int i=0;i<result.size();i++)
 			permfound = (BingoPermissions) result.get(i);
 		}
 		asession.close();
 		return permfound;
	}
	
	/**
	 * Lists and deletes all services of the profile inside one transaction, so either every delete
	 * is committed or close rolls them all back.
	 */
	public boolean removeAllServices(Profile aP){
		Session asession = null;
		Transaction t = null;
 	   try {
	        	asession = sessionFactory.openSession();
	            Query query = asession.createQuery("from Service where profile_id like :profiel");
	            query.setLong("profiel",aP.getId());
	            t = asession.beginTransaction();
	            List<?> result = query.list();
	    		for(int i=0;i<result.size();i++){
	    			Service as = (Service) result.get(i);
	                asession.delete(as);
	    		}
	            t.commit();
           return true;
       } catch (HibernateException e) {
    	   log.error(e.getMessage());
           return false;
       } finally {
    	   close(asession, t);
       }
   }
	
	public boolean removePermissions(BingoPermissions theBP){
		Session asession = null;
		Transaction t = null;
 	   try {
 		   // The row to delete is looked up again by user id, so the instance passed in is used
 		   // only for its id. When no row exists, nothing is deleted and true is returned.
 		   BingoPermissions aBP = loadPermissions(theBP.getUserid());
	        	// The transaction is committed even when no row was found, which keeps the true
	        	// result for an absent user.
	        	asession = sessionFactory.openSession();
	            t = asession.beginTransaction();
	            if (aBP != null){
	                asession.delete(aBP);
	            }
	            t.commit();
            return true;
        } catch (HibernateException e) {
        	log.error(e.getMessage());
            return false;
        } finally {
        	close(asession, t);
        }
    }

    /**
     * Chosen over save(Object) whenever the argument's static type is BingoPermissions; unlike
     * that overload it turns any exception, not only Hibernate ones, into false and logs only the
     * message.
     */
    public boolean save(BingoPermissions theBP){
    	Session asession = null;
    	Transaction t = null;
 	   try {
	        	asession = sessionFactory.openSession();
	            t = asession.beginTransaction();
	            // saveOrUpdate inserts a new instance or updates an existing one according to its
	            // identifier state, so this serves both create and edit.
	            asession.saveOrUpdate(theBP);
	            t.commit();
           return true;
       } catch (Exception e) {
    	   log.error(e.getMessage());
           return false;
       } finally {
    	   close(asession, t);
       }
   }
    
	public boolean saveActor(Actor anActor) {
		Session asession = null;
		Transaction t = null;
		try {
			asession = sessionFactory.openSession();
			t = asession.beginTransaction();
			asession.saveOrUpdate(anActor);
			t.commit();
			return true;
		} catch (HibernateException e) {
			log.error(e.getMessage());
			return false;
		} finally {
			close(asession, t);
		}
	}	
   
	/**
	 * General save for any mapped entity; unlike the other write methods it logs the full stack
	 * trace along with the message.
	 */
	public boolean save(Object object) {
		Session asession = null;
		Transaction t = null;
		try {
			asession = sessionFactory.openSession();
			t = asession.beginTransaction();
			asession.saveOrUpdate(object);
			t.commit();
			return true;
		} catch (HibernateException e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			close(asession, t);
		}
	}	

	/**
	 * Rolls back the transaction when it did not commit, then closes the session.
	 */
	private static void close(Session asession, Transaction t) {
		// A transaction that is still active here never committed, which happens only when an
		// exception left the try block, so this undoes partial work before the session is
		// released.
		if (t != null && t.isActive()) {
			t.rollback();
		}
		if (asession != null) {
			asession.close();
		}
	}
    
}

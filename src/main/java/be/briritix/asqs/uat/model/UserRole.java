/*
 * Carries one user's access to an Actor for one application code: the owning OpenLdapUser, the
 * superuser's userid, a superuser flag, a start date and an optional end date, a flag named
 * finInfo, and the UserContracts reachable through the role. Its natural order sorts roles by
 * Actor issuer id, then application code, then start date.
 */
package be.briritix.asqs.uat.model;

import java.util.Date;
import java.util.List;

/**
 * Ties an OpenLdapUser to an Actor for an application, from a start date up to (not including) an
 * optional end date, under a superuser. Ordered by Actor issuer id, application and start date.
 */
public class UserRole implements Comparable<UserRole>
{
  private long id;
  private OpenLdapUser openLdapUser;
  private String actorIssuerId;
  private String superUserid;
  private String application;
  private boolean superuser;
  private Date startDate;
  private Date endDate;
  private boolean finInfo;
  private List<UserContract> userContracts;

  public OpenLdapUser getOpenLdapUser()
  {
    return openLdapUser;
  }

  public void setOpenLdapUser(OpenLdapUser openLdapUser)
  {
    this.openLdapUser = openLdapUser;
  }

  public String getActorIssuerId()
  {
    return actorIssuerId;
  }

  public void setActorIssuerId(String actorIssuerId)
  {
    this.actorIssuerId = actorIssuerId;
  }

  public String getSuperUserid()
  {
    return superUserid;
  }

  public void setSuperUserid(String superUserid)
  {
    this.superUserid = superUserid;
  }

  public String getApplication()
  {
    return application;
  }

  public void setApplication(String application)
  {
    this.application = application;
  }

  public boolean isSuperuser()
  {
    return superuser;
  }

  public void setSuperuser(boolean superuser)
  {
    this.superuser = superuser;
  }

  public Date getStartDate()
  {
    return startDate;
  }

  public void setStartDate(Date startDate)
  {
    this.startDate = startDate;
  }

  public Date getEndDate()
  {
    return endDate;
  }

  public void setEndDate(Date endDate)
  {
    this.endDate = endDate;
  }

  public boolean isFinInfo()
  {
    return finInfo;
  }

  public void setFinInfo(boolean finInfo)
  {
    this.finInfo = finInfo;
  }

  public List<UserContract> getUserContracts()
  {
    return userContracts;
  }

  public void setUserContracts(List<UserContract> userContracts)
  {
    this.userContracts = userContracts;
  }

  /**
   * Each key compares as text, so issuer "0" sorts before "A" because '0' precedes 'A'; a null key
   * throws NullPointerException once the comparison reaches it.
   */
  public int compareTo(UserRole other)
  {
    int result = actorIssuerId.compareTo(other.actorIssuerId);
    if (result == 0)
    {
      result = application.compareTo(other.application);
    }
    if (result == 0)
    {
      // Reached only when issuer id and application are equal; Date order is by millisecond, so
      // two roles starting on the same day at different times still differ.
      result = startDate.compareTo(other.startDate);
    }
    return result;
  }
}

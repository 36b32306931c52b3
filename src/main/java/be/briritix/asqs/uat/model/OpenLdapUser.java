package be.briritix.asqs.uat.model;

import java.util.List;

/**
 * A user known to OpenLDAP, with its roles. Saving the user saves its roles, and a role removed
 * from the list is deleted.
 */
public class OpenLdapUser
{
  private long id;
  private String userid;
  private List<UserRole> userRoles;

  public String getUserid()
  {
    return userid;
  }

  public void setUserid(String userid)
  {
    this.userid = userid;
  }

  public List<UserRole> getUserRoles()
  {
    return userRoles;
  }

  public void setUserRoles(List<UserRole> userRoles)
  {
    this.userRoles = userRoles;
  }
}

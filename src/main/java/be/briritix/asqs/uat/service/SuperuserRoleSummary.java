/*
 * Wraps a UserRole and reads its user, Actor, application and dates through it on each call,
 * together with an activity flag fixed at construction.
 */
package be.briritix.asqs.uat.service;

import be.briritix.asqs.uat.model.UserRole;

import java.util.Date;

/**
 * A superuser role as getSuperuserRoles reports it, with whether it is active today.
 */
public class SuperuserRoleSummary
{
  private final UserRole userRole;
  private final boolean active;

  public SuperuserRoleSummary(UserRole userRole, boolean active)
  {
    this.userRole = userRole;
    this.active = active;
  }

  public boolean isActive()
  {
    return active;
  }

  public String getUserid()
  {
    return userRole.getOpenLdapUser().getUserid();
  }

  public String getActorIssuerId()
  {
    return userRole.getActorIssuerId();
  }

  public Application getApplication()
  {
    // Throws IllegalArgumentException if the stored application code is neither V_CONNECT nor
    // EB_CONNECT.
    return Application.forCode(userRole.getApplication());
  }

  public Date getStartDate()
  {
    return userRole.getStartDate();
  }

  public Date getEndDate()
  {
    return userRole.getEndDate();
  }
}

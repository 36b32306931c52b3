package be.briritix.asqs.uat.service;

import be.iib.security.Actor;
import be.briritix.asqs.uat.model.UserRole;

/**
 * The active V_CONNECT role of a user and the Actor it belongs to, whose secid it answers.
 */
public class SecidForOpenLdapUser
{
  private final UserRole userRole;
  private final Actor actor;

  public SecidForOpenLdapUser(UserRole userRole, Actor actor)
  {
    this.userRole = userRole;
    this.actor = actor;
  }

  public String getSecid()
  {
    return actor.getSecid();
  }

  public UserRole getUserRole()
  {
    return userRole;
  }

  public Actor getActor()
  {
    return actor;
  }
}

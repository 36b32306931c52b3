/*
 * Stand-in for the be.iib security library, which is outside this project and served by no
 * registry: only the members that the UAT service calls.
 */
package be.iib.security;

import java.util.Collection;

/**
 * The access of an Actor to one application (TRIONET, BINGO, SIGEDIS, TANGO), as Services.
 */
public class Profile
{
  private long id;
  private String application;
  private String language;
  private boolean active;
  private Actor actor;
  private Collection<Service> service;

  public long getId()
  {
    return id;
  }

  public String getApplication()
  {
    return application;
  }

  public void setApplication(String application)
  {
    this.application = application;
  }

  public void setLanguage(String language)
  {
    this.language = language;
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }

  public void setActor(Actor actor)
  {
    this.actor = actor;
  }

  public Collection<Service> getService()
  {
    return service;
  }

  public void setService(Collection<Service> service)
  {
    this.service = service;
  }

  public boolean hasService(String application, String name)
  {
    for (Service aService : service)
    {
      if (aService.getApplication().equals(application) && aService.getName().equals(name))
      {
        return true;
      }
    }
    return false;
  }
}

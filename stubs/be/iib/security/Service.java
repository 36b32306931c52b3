/*
 * Stand-in for the be.iib security library, which is outside this project and served by no
 * registry: only the members that the UAT service calls.
 */
package be.iib.security;

/**
 * One service of a Profile; two services with the same application and name are equal.
 */
public class Service
{
  private long id;
  private String application;
  private String name;
  private boolean active;
  private Profile profile;

  public String getApplication()
  {
    return application;
  }

  public void setApplication(String application)
  {
    this.application = application;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }

  public void setProfile(Profile profile)
  {
    this.profile = profile;
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof Service))
    {
      return false;
    }
    final Service that = (Service) other;
    return application.equals(that.application) && name.equals(that.name);
  }

  @Override
  public int hashCode()
  {
    return application.hashCode() * 31 + name.hashCode();
  }
}

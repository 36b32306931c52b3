/*
 * Stand-in for the be.iib security library, which is outside this project and served by no
 * registry: only the members that the UAT service calls.
 */
package be.iib.security;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * A party known to security (an issuer, a user or an NT group of type 5) with one Profile per
 * application.
 */
public class Actor
{
  private long id;
  private String issuerId;
  private String issuer;
  private String issuerName;
  private String backendId;
  private Date creationDate;
  private int type;
  private String networkAccessType;
  private String credentials;
  private String state;
  private String secid;
  private Collection<Profile> profile;

  public String getIssuerId()
  {
    return issuerId;
  }

  public void setIssuerId(String issuerId)
  {
    this.issuerId = issuerId;
  }

  public void setIssuer(String issuer)
  {
    this.issuer = issuer;
  }

  public void setIssuerName(String issuerName)
  {
    this.issuerName = issuerName;
  }

  public void setBackendId(String backendId)
  {
    this.backendId = backendId;
  }

  public void setCreationDate(Date creationDate)
  {
    this.creationDate = creationDate;
  }

  public int getType()
  {
    return type;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public String getNetworkAccessType()
  {
    return networkAccessType;
  }

  public void setNetworkAccessType(String networkAccessType)
  {
    this.networkAccessType = networkAccessType;
  }

  public String getCredentials()
  {
    return credentials;
  }

  public void setCredentials(String credentials)
  {
    this.credentials = credentials;
  }

  public String getState()
  {
    return state;
  }

  public void setState(String state)
  {
    this.state = state;
  }

  public String getSecid()
  {
    return secid;
  }

  public void setSecid(String secid)
  {
    this.secid = secid;
  }

  public Collection<Profile> getProfile()
  {
    return profile;
  }

  public void setProfile(Collection<Profile> profile)
  {
    this.profile = profile;
  }

  public boolean hasProfile(String application)
  {
    return getProfileWithName(application) != null;
  }

  public Profile getProfileWithName(String application)
  {
    for (Profile aProfile : profile)
    {
      if (aProfile.getApplication().equals(application))
      {
        return aProfile;
      }
    }
    return null;
  }

  /**
   * @return true when a profile for the application was removed
   */
  public boolean removeProfile(String application)
  {
    for (Iterator<Profile> it = profile.iterator(); it.hasNext();)
    {
      if (it.next().getApplication().equals(application))
      {
        it.remove();
        return true;
      }
    }
    return false;
  }
}

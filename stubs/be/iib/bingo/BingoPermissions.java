/*
 * Stand-in for the be.iib bingo library, which is outside this project and served by no
 * registry: only the members that the UAT service calls.
 */
package be.iib.bingo;

import java.util.Collection;

/**
 * The Bingo contracts of a user (an Actor's issuer id).
 */
public class BingoPermissions
{
  private long id;
  private String userid;
  private Collection<Contract> contract;

  public void setId(long id)
  {
    this.id = id;
  }

  public String getUserid()
  {
    return userid;
  }

  public void setUserid(String userid)
  {
    this.userid = userid;
  }

  public Collection<Contract> getContract()
  {
    return contract;
  }

  public void setContract(Collection<Contract> contract)
  {
    this.contract = contract;
  }
}

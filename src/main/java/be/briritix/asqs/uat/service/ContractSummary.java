/*
 * Flattens one reachable contract into immutable fields. The first constructor takes the user, the
 * role and a Contract from the Actor's permissions; the second reads everything through a
 * UserContract and its UserRole. Both turn the stored role code into a ContractRole, and the
 * caller supplies whether the access is active. Summaries sort by issuer id, contract number and
 * role.
 */
package be.briritix.asqs.uat.service;

import be.iib.bingo.Contract;
import be.briritix.asqs.uat.model.OpenLdapUser;
import be.briritix.asqs.uat.model.UserContract;
import be.briritix.asqs.uat.model.UserRole;

/**
 * One contract a user may reach, through a superuser role (a Contract of the Actor) or through a
 * plain role (one of its UserContracts). Ordered by Actor issuer id, contract number and role.
 */
public class ContractSummary implements Comparable<ContractSummary>
{
  private final String userid;
  private final String superUserid;
  private final String actorIssuerId;
  private final String contractNumber;
  private final ContractRole contractRole;
  private final boolean active;

  public ContractSummary(OpenLdapUser openLdapUser, UserRole userRole, Contract contract, boolean active)
  {
    this.userid = openLdapUser.getUserid();
    this.superUserid = userRole.getSuperUserid();
    this.actorIssuerId = userRole.getActorIssuerId();
    this.contractNumber = contract.getNumber();
    // forCode throws IllegalArgumentException for any code other than "C" or "M", so a bad stored
    // role makes construction fail.
    this.contractRole = ContractRole.forCode(contract.getRole());
    this.active = active;
  }

  public ContractSummary(UserContract userContract, boolean active)
  {
    final UserRole userRole = userContract.getUserRole();
    this.userid = userRole.getOpenLdapUser().getUserid();
    this.superUserid = userRole.getSuperUserid();
    this.actorIssuerId = userRole.getActorIssuerId();
    this.contractNumber = userContract.getContractNumber();
    this.contractRole = ContractRole.forCode(userContract.getRole());
    this.active = active;
  }

  public String getUserid()
  {
    return userid;
  }

  public String getSuperUserid()
  {
    return superUserid;
  }

  public String getActorIssuerId()
  {
    return actorIssuerId;
  }

  public String getContractNumber()
  {
    return contractNumber;
  }

  public ContractRole getContractRole()
  {
    return contractRole;
  }

  public boolean isActive()
  {
    return active;
  }

  public int compareTo(ContractSummary other)
  {
    int result = actorIssuerId.compareTo(other.actorIssuerId);
    if (result == 0)
    {
      result = contractNumber.compareTo(other.contractNumber);
    }
    if (result == 0)
    {
      // Enum order follows declaration, so CONSULTATION sorts before MUTATION for the same
      // contract.
      result = contractRole.compareTo(other.contractRole);
    }
    return result;
  }

  @Override
  public String toString()
  {
    // For example, contract 300 with role M, Actor A, user clerk under boss, inactive, prints
    // "300(M) actor=A user=clerk superuser=boss inactive".
    return contractNumber + "(" + contractRole.getCode() + ") actor=" + actorIssuerId +
        " user=" + userid + " superuser=" + superUserid + (active ? "" : " inactive");
  }
}

/*
 * Holds one contract number and role code for a UserRole, with a natural order that compares the
 * contract number first and the role code only on a tie, both as plain String comparisons.
 */
package be.briritix.asqs.uat.model;

/**
 * A contract a plain UserRole may reach, with its ContractRole code. Ordered by contract number
 * and role.
 */
public class UserContract implements Comparable<UserContract>
{
  private long id;
  private UserRole userRole;
  private String contractNumber;
  private String role;

  public UserRole getUserRole()
  {
    return userRole;
  }

  public void setUserRole(UserRole userRole)
  {
    this.userRole = userRole;
  }

  public String getContractNumber()
  {
    return contractNumber;
  }

  public void setContractNumber(String contractNumber)
  {
    this.contractNumber = contractNumber;
  }

  public String getRole()
  {
    return role;
  }

  public void setRole(String role)
  {
    this.role = role;
  }

  public int compareTo(UserContract other)
  {
    // Numbers compare as text, so "1000" sorts before "200"; a null number or role throws
    // NullPointerException.
    final int result = contractNumber.compareTo(other.contractNumber);
    return (result != 0) ? result : role.compareTo(other.role);
  }
}

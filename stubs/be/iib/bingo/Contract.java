/*
 * Stand-in for the be.iib bingo library, which is outside this project and served by no
 * registry: only the members that the UAT service calls.
 */
package be.iib.bingo;

/**
 * A contract number with its role, "C" (consultation) or "M" (mutation). Ordered by number and
 * role. Its BingoPermissions comes from the database link.
 */
public class Contract implements Comparable<Contract>
{
  private long id;
  private String number;
  private String role;
  private BingoPermissions permissions;

  public String getNumber()
  {
    return number;
  }

  public void setNumber(String number)
  {
    this.number = number;
  }

  public String getRole()
  {
    return role;
  }

  public void setRole(String role)
  {
    this.role = role;
  }

  public BingoPermissions getPermissions()
  {
    return permissions;
  }

  public int compareTo(Contract other)
  {
    final int result = number.compareTo(other.number);
    return (result != 0) ? result : role.compareTo(other.role);
  }
}

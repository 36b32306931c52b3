package be.briritix.asqs.uat.service;

/**
 * What a user may do with a contract; the code is the role a Contract or UserContract stores.
 */
public enum ContractRole
{
  CONSULTATION("C"),
  MUTATION("M");

  private final String code;

  private ContractRole(String code)
  {
    this.code = code;
  }

  public String getCode()
  {
    return code;
  }

  static ContractRole forCode(String code)
  {
    for (ContractRole contractRole : values())
    {
      if (contractRole.code.equals(code))
      {
        return contractRole;
      }
    }
    throw new IllegalArgumentException("Unknown contract role code: " + code);
  }
}

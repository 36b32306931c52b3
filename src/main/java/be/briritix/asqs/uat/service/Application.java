/*
 * Lists the two applications, each with a stored code and a display name; forCode maps a stored
 * code back to its constant.
 */
package be.briritix.asqs.uat.service;

/**
 * The applications a UserRole gives access to. The code is what a UserRole stores.
 */
public enum Application
{
  V_CONNECT("V_CONNECT", "V-Connect"),
  EB_CONNECT("EB_CONNECT", "eB-Connect");

  private final String code;
  private final String name;

  private Application(String code, String name)
  {
    this.code = code;
    this.name = name;
  }

  public String getCode()
  {
    return code;
  }

  public String getName()
  {
    return name;
  }

  public static Application forCode(String code)
  {
    for (Application application : values())
    {
      // Matching is exact and case-sensitive: "EB_CONNECT" gives EB_CONNECT, while the display
      // name "eB-Connect" or a null code falls through to the exception.
      if (application.code.equals(code))
      {
        return application;
      }
    }
    throw new IllegalArgumentException("Unknown application code: " + code);
  }
}

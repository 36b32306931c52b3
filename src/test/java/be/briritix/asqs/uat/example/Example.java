package be.briritix.asqs.uat.example;

import be.briritix.asqs.uat.service.Application;
import be.briritix.asqs.uat.service.ContractRole;
import be.briritix.asqs.uat.service.ContractSummary;
import be.briritix.asqs.uat.service.IUATService;
import be.briritix.asqs.uat.service.jdbc.UATServiceImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * What a caller does: an Actor, its eB-Connect superuser and one plain user, the Actor's Bingo
 * contracts, one of them given to the plain user, and the contracts each user may reach.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    final IUATService service = new UATServiceImpl();
    service.init();
    try
    {
      service.addActor("12345", "SEC1", "INTERNET", 1, "Makelaar NV", "B1", new Date(),
          null, Arrays.asList("VEN"), null, null);
      service.addOpenLdapUser("boss");
      service.addOpenLdapUser("clerk");
      service.setSuperUserForActor("12345", "boss", Application.EB_CONNECT);
      service.addUserRole("boss", "clerk", "12345", Application.EB_CONNECT, new Date(), null);
      service.updateBingoPermissions("12345", Arrays.asList("100", "200"), Arrays.asList("300"));
      service.setUserContracts("boss", "clerk", "12345", Collections.singletonMap("300", ContractRole.MUTATION));
      for (String userid : Arrays.asList("boss", "clerk"))
      {
        System.out.println("Contracts of " + userid + ":");
        for (ContractSummary contract : service.getAllContracts(userid))
        {
          System.out.println("  " + contract);
        }
      }
    }
    finally
    {
      service.destroy();
    }
  }
}

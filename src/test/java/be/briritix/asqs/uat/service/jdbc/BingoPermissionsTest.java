/*
 * Checks how updateBingoPermissions replaces an Actor's contract lists, how the permissions are
 * listed and deleted, and what happens to a plain user's contracts when the Actor's permissions
 * shrink.
 */
package be.briritix.asqs.uat.service.jdbc;

import be.briritix.asqs.uat.dao.UATServiceDAO;
import be.briritix.asqs.uat.service.ContractRole;
import be.iib.bingo.BingoPermissions;
import be.iib.bingo.Contract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Bingo permissions of an Actor: job 7.
 */
public class BingoPermissionsTest extends AbstractUATServiceTest
{
  @Test
  public void bingoPermissionsAreReplacedListedAndDeleted()
  {
    final UATServiceDAO dao = dao();
    // isAlive is expected to be false while no permissions are stored and true once they are.
    assertFalse(dao.isAlive());
    service.updateBingoPermissions("A", Arrays.asList("100"), Arrays.asList("200"));
    service.updateBingoPermissions("A", Arrays.asList("300"), Arrays.asList("500", "400"));
    final List<String> numbers = new ArrayList<String>();
    for (Contract contract : service.getContracts("A"))
    {
      numbers.add(contract.getNumber() + contract.getRole());
    }
    // The second update replaces the first entirely, and contracts come back sorted by number even
    // though 500 was given before 400.
    assertEquals(Arrays.asList("300C", "400M", "500M"), numbers);
    final BingoPermissions permissions = service.getBingoPermissions("A");
    assertEquals("A", permissions.getUserid());
    assertEquals(Collections.singletonMap("A", "M"), service.getUserIdsForContract("400"));
    assertTrue(service.getUserIdsForContract("100").isEmpty());
    assertTrue(dao.isAlive());
    // Two updates for A still leave a single permissions record.
    assertEquals(1, dao.getBingoPermissions().size());
    assertTrue(service.deleteBingoPermissions("A"));
    assertNull(service.getBingoPermissions("A"));
    assertTrue(service.getUserIdsForContract("300").isEmpty());
    assertFalse(service.deleteBingoPermissions("A"));
    // Permissions that are no longer stored: nothing to delete
    assertTrue(dao.removePermissions(permissions));
  }

  @Test
  public void updateBingoPermissionsRemovesAndDowngradesUserContracts() throws Exception
  {
    ebConnectActor();
    service.updateBingoPermissions("A", null, Arrays.asList("100", "200", "300"));
    final Map<String, ContractRole> contracts = new LinkedHashMap<String, ContractRole>();
    contracts.put("100", ContractRole.MUTATION);
    contracts.put("200", ContractRole.MUTATION);
    contracts.put("300", ContractRole.CONSULTATION);
    service.setUserContracts("boss", "clerk", "A", contracts);
    // Contract 100 is dropped from clerk because A no longer holds it, 200 falls from M to C
    // because A now only consults it, and 300 stays C rather than rising to A's M.
    service.updateBingoPermissions("A", Arrays.asList("200"), Arrays.asList("300"));
    assertEquals(Arrays.asList("200C", "300C"), contracts(service.getAllContracts("clerk")));
    // Two null lists remove both clerk's contracts and the permissions record itself.
    service.updateBingoPermissions("A", null, null);
    assertTrue(service.getAllContracts("clerk").isEmpty());
    assertNull(service.getBingoPermissions("A"));
  }
}

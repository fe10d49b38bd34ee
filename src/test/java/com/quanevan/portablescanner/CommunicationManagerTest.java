/*
 * Drives the CommunicationManager singleton directly against the farm server that AppTest starts.
 * The tests pin down how replies become objects, what the manager caches and what drops that
 * cache, which requests it refuses without asking the server, and what comes back when nothing
 * answers. The manager is one shared instance, so the @Before method points it at the farm again
 * before each test.
 */
package com.quanevan.portablescanner;

import com.quanevan.portablescanner.communication.CommunicationManager;
import com.quanevan.portablescanner.communication.PigInformation;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CommunicationManagerTest extends AppTest {
	private final CommunicationManager mManager = CommunicationManager.getInstance();

	@Before
	public void pointManagerAtFarm() throws Exception {
		// The superclass @Before runs first and only writes the preference. These tests call the
		// manager without starting MainActivity, so its address is set here.
		mManager.setIpAddress(farmAddress());
	}

	@Test
	public void readsPigWithoutGroupOrDatesAndOneWithDates() {
		PigInformation pig = mManager.getPigByNumber(103);
		// Empty dates come back as null, and a pig without an insemination date reports zero days
		// pregnant.
		assertNull(pig.getGroup().getId());
		assertNull(pig.getInseminationDate());
		assertNull(pig.getFarrowingDate());
		assertEquals(0, pig.getDaysPregnant());

		assertTrue(mManager.getPigByNumber(104).getWeaningDate() != null);
	}

	@Test
	public void replyForAnotherRequestGivesNull() {
		// On this machine's own address the app's socket receives its own request as the reply.
		mManager.setIpAddress("127.0.0.1");
		String otherPig = "{\"Id\":1,\"Number\":1,\"Transponder\":\"E1\",\"BoxNumber\":\"\",\"Group\":null,"
				+ "\"FeedingPlan\":{\"Id\":1,\"Name\":\"P\"},\"Pen\":{\"Id\":1,\"Name\":\"A\",\"NumBoxes\":1},"
				+ "\"FeedRemaining\":0,\"FeedRemainingAllocated\":0,\"FeedRemainingYesterday\":0,"
				+ "\"FeedRemainingYesterdayAllocated\":0,\"InseminationDate\":\"\",\"FarrowingDate\":\"\","
				+ "\"WeaningDate\":\"\",\"DaysPregnant\":0,\"Unit\":\"kg\"}";
		// The echoed request parses as a pig with transponder E1, not the string that was asked
		// for, so the manager drops it.
		assertNull(mManager.getPigByTransponder(otherPig));
	}

	@Test
	public void listsAndSearchesAreCachedUntilClearedOrAddressChanges() throws Exception {
		List<?> groups = mManager.getGroups();
		List<?> plans = mManager.getStrategies();
		List<?> pens = mManager.getPens(false);
		assertSame(groups, mManager.getGroups());
		assertSame(plans, mManager.getStrategies());
		assertSame(pens, mManager.getPens(false));
		// The true flag narrows the 3 pens to 2, and that call leaves the cached unfiltered list
		// unchanged.
		assertEquals(2, mManager.getPens(true).size());
		assertEquals(3, pens.size());

		mManager.clearCache();
		assertNotSame(groups, mManager.getGroups());
		assertNotSame(plans, mManager.getStrategies());
		assertNotSame(pens, mManager.getPens(false));
		groups = mManager.getGroups();
		// Setting the address again, even to the same value, drops the cached lists.
		mManager.setIpAddress(farmAddress());
		assertNotSame(groups, mManager.getGroups());

		List<String> found = mManager.findTransponders("101", 0, 0, 0);
		assertEquals("[E1000101]", found.toString());
		// Searches are cached per set of arguments. A repeat returns the same list, and a
		// different second argument queries anew and finds nothing.
		assertSame(found, mManager.findTransponders("101", 0, 0, 0));
		assertEquals("[]", mManager.findTransponders("101", 1, 0, 0).toString());
	}

	@Test
	public void unansweredRequestsAreNotCachedNorAnsweredWithTheLastSearch() throws Exception {
		assertEquals("[E1000101]", mManager.findTransponders("101", 0, 0, 0).toString());
		mManager.clearCache();
		// While the server process is paused nothing replies, so each call below ends with an
		// empty result.
		pauseFarm(true);
		try {
			assertTrue(mManager.getStrategies().isEmpty());
			assertTrue(mManager.getPens(false).isEmpty());
			assertEquals("[]", mManager.findTransponders("102", 0, 0, 0).toString());
		} finally {
			pauseFarm(false);
		}
		// After the pause the same calls succeed. This shows the empty results were not cached and
		// the earlier search for 101 was not handed back for 102.
		assertEquals(3, mManager.getStrategies().size());
		assertEquals(3, mManager.getPens(false).size());
		assertEquals("[E1000102]", mManager.findTransponders("102", 0, 0, 0).toString());
	}

	@Test
	public void refusesLocallyWhatTheServerWouldTake() {
		// An empty box number and an empty transponder are refused by the manager, so pig 101
		// keeps box 1 and tag E1000101.
		assertFalse(mManager.updatePigBox(1, 1, "", 1));
		assertFalse(mManager.updateTransponder(1, ""));
		PigInformation pig = mManager.getPigByNumber(101);
		assertEquals("1", pig.getBoxNumber());
		assertEquals("E1000101", pig.getTransponder());
	}

	@Test
	public void nothingAnsweringGivesNullAndEmptyLists() {
		// Nothing listens at SILENT_ADDRESS, so a lookup gives null, a list comes back empty and
		// an update gives false, none of them throwing.
		mManager.setIpAddress(SILENT_ADDRESS);
		assertNull(mManager.getPigByNumber(101));
		assertTrue(mManager.getGroups().isEmpty());
		assertFalse(mManager.updateTransponder(1, "E4000001"));
	}
}

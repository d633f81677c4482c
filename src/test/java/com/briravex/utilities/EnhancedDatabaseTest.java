/*
 * Tests of the database driver's table helpers under Robolectric, each test opening its own
 * connection from a driver built for the test's application context. The first test writes, reads,
 * counts and removes rows through the Numbers, Calls and KnownNumbers helpers on a writable
 * connection. It then checks that a second, read-only connection sees those rows but turns a write
 * into ID_ERROR. The second test checks that EnhancedDatabase.acquireLock hands back its
 * callback's result and keeps another thread's insert waiting until the callback returns.
 */
package com.briravex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.briravex.callsblocker.ApplicationDatabaseDriver;
import com.briravex.callsblocker.ApplicationDatabaseDriver.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnhancedDatabaseTest {
	private final ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(RuntimeEnvironment.getApplication());

	@Test
	public void helpersWriteReadCountAndReadOnlyRefusesWrites() {
		Database db = driver.open(true);
		assertTrue(db.isOpened() && db.canWrite());
		// Row ids are handed out one after another, so the second insert gets the first id plus
		// one.
		long first = db.getOwner().Numbers.add(db, "555", 11), second = db.getOwner().Numbers.add(db, "777", 12);
		assertTrue(first > 0);
		assertEquals(first + 1, second);
		assertTrue(db.getOwner().Numbers.exists(db, "555", 11));
		// exists matches on the number and the second value together, so "555" with 12 is not
		// found.
		assertFalse(db.getOwner().Numbers.exists(db, "555", 12));
		assertTrue(db.getOwner().Numbers.update(db, second, "Bob"));
		// No row has id 999, so update reports false instead of failing.
		assertFalse(db.getOwner().Numbers.update(db, 999, "Bob"));
		assertTrue(db.getOwner().Numbers.remove(db, first));
		// The row is already gone, so a second remove of the same id returns false.
		assertFalse(db.getOwner().Numbers.remove(db, first));
		db.getOwner().Calls.add(db, "1", 100);
		db.getOwner().Calls.add(db, "2", 200);
		assertEquals(2, db.getOwner().Calls.count(db));
		// The call added with 200 sorts first under the descending order, so its number "2" is
		// read first.
		try (Cursor calls = db.getOwner().Calls.get(db, "start_time DESC")) {
			assertTrue(calls.moveToFirst());
			assertEquals("2", calls.getString(ApplicationDatabaseDriver.CALL_NUMBER_ORDER));
		}
		assertFalse(db.getOwner().KnownNumbers.exists(db, "9"));
		db.getOwner().KnownNumbers.add(db, "9");
		assertTrue(db.getOwner().KnownNumbers.exists(db, "9"));
		assertFalse(db.getOwner().KnownNumbers.exists(db, "8"));

		// This connection is opened while the writable one is still open. It sees one number:
		// "555" was removed and "777" was renamed "Bob".
		Database read_only = driver.open(false);
		assertFalse(read_only.canWrite());
		assertEquals(ApplicationDatabaseDriver.ID_ERROR, read_only.getOwner().Numbers.add(read_only, "1", 11));
		try (Cursor numbers = read_only.getOwner().Numbers.get(read_only)) {
			assertTrue(numbers.moveToFirst());
			assertEquals("Bob", numbers.getString(ApplicationDatabaseDriver.NUMBER_CONTACT_NAME_ORDER));
			assertEquals(1, numbers.getCount());
		}
		read_only.close();
		assertFalse(read_only.isOpened());
		db.close();
	}

	@Test
	public void lockRunsCallbackReturnsItsResultAndHoldsOffWrites() throws Exception {
		Database db = driver.open(true);
		// The thread is only created here; it is started inside the locked callback, so its insert
		// must run while the lock is held.
		Thread writer = new Thread(() -> db.getOwner().Numbers.add(db, "555", 11));
		assertFalse(EnhancedDatabase.acquireLock(() -> {
			writer.start();
			long deadline = System.currentTimeMillis() + 2000;
			while (writer.getState() != Thread.State.BLOCKED && writer.isAlive() && System.currentTimeMillis() < deadline) Thread.yield();
			assertEquals(Thread.State.BLOCKED, writer.getState());
			assertEquals(0, db.count(ApplicationDatabaseDriver.NUMBERS_TABLE, null, null));
			// acquireLock returns this false, so its own result is the callback's.
			return false;
		}));
		// Once the callback returns, the lock is released and the writer's insert can finish,
		// which is why the count then reads 1.
		writer.join(5000);
		assertEquals(1, db.count(ApplicationDatabaseDriver.NUMBERS_TABLE, null, null));
		// add runs on the thread that already holds the lock, and Java monitors are reentrant, so
		// this call does not block.
		assertTrue(EnhancedDatabase.acquireLock(() -> db.getOwner().Numbers.add(db, "777", 11) > 0));
		db.close();
	}
}

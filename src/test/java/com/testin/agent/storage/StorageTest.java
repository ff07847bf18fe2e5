/*
 * Tests CrashDatabase and StartDatabase directly: merging of repeated crashes, the cap on summed
 * counts, separate handling of tag "10" rows, upload-count limits and start rows picked by latest
 * time. crash() builds a record whose message names the row and whose time is 1000 plus an offset,
 * and messages() joins the messages in the order the query returns them.
 */
package com.testin.agent.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import com.testin.agent.core.Stats;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	private static CrashRecord crash(String tag, String msg, int time)
	{
		CrashRecord record = new CrashRecord();
		record.setTag(tag);
		record.setMsg(msg);
		record.setEt("at x");
		record.setTime(String.valueOf(1000 + time));
		return record;
	}

	private static String messages(List<?> crashes)
	{
		StringBuilder text = new StringBuilder();
		for (Object record : crashes)
			text.append(((CrashRecord) record).getMsg());
		return text.toString();
	}

	@Test
	public void repeatsMergeAndTheSummedCountTrimsTheOldest()
	{
		CrashDatabase crashes = new CrashDatabase(context);
		// The first save returns true; an identical tag and message returns false and raises the
		// row's count instead.
		assertTrue(crashes.saveCrash(crash("11", "a", 0)));
		assertFalse(crashes.saveCrash(crash("11", "a", 1)));
		for (int i = 0; i < 8; i++)
			crashes.saveCrash(crash("11", "b" + i, 2 + i));
		// "a" counts 2 and b0 to b7 count 1 each, so the sum is 10.
		assertEquals(10, crashes.getCrashCount());
		// Past the maximum of 10 the oldest row goes, with both of its counts.
		crashes.saveCrash(crash("11", "c", 20));
		// Adding "c" makes 11, so the oldest row "a" goes with its count of 2, leaving 9.
		assertEquals(9, crashes.getCrashCount());
		assertEquals("b0b1b2b3b4b5b6b7c", messages(crashes.getCrashes()));
	}

	@Test
	public void tag10RowsAreCappedAndUploadCountsDropAtTheLimit()
	{
		CrashDatabase crashes = new CrashDatabase(context);
		for (int i = 0; i < 4; i++)
			assertTrue(crashes.insertCrash(crash("10", "n" + i, i)));
		crashes.saveCrash(crash("11", "j", 5));
		assertEquals("n1n2n3j", messages(crashes.getAllCrashes()));
		// getCrashes leaves out tag 10 rows; getAllCrashes includes them.
		assertEquals("j", messages(crashes.getCrashes()));
		crashes.increaseUploadCount();
		crashes.increaseUploadCount();
		crashes.increaseAllUploadCounts();
		// j reached the limit of 3; the tag 10 rows are at 1.
		assertEquals("n1n2n3", messages(crashes.getAllCrashes()));
		crashes.saveCrash(crash("11", "k", 6));
		// Deleting reported crashes removes k, while the tag 10 rows stay.
		crashes.deleteReportedCrashes();
		assertEquals("n1n2n3", messages(crashes.getAllCrashes()));
		crashes.clearCrashes();
		assertEquals(0, crashes.getAllCrashes().size());
	}

	@Test
	public void startsByLatestRowAndUploadLimit()
	{
		StartDatabase starts = new StartDatabase(context);
		assertNull(starts.getLastStart());
		for (int i = 0; i < 3; i++)
		{
			// Moving the clock on 1 s gives each start a distinct time.
			new Stats().recordStart(context);
			SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
		}
		List<?> all = starts.getStarts();
		assertEquals(3, all.size());
		String second = ((com.testin.agent.model.StartRecord) all.get(1)).getTime();
		// -1 picks the latest row, so after deleting it the second start is the latest.
		starts.deleteStart(-1);
		assertEquals(second, starts.getLastStart().getTime());
		starts.increaseStartUpload(-1);
		starts.increaseStartUpload(-1);
		starts.increaseAllStartUploads();
		// The latest row reached the limit of 3 and went; the first is at 1.
		assertEquals(1, starts.getStarts().size());
		assertFalse(second.equals(starts.getLastStart().getTime()));
		// Two more rounds bring the first row to the limit of 3, and it goes too.
		starts.increaseAllStartUploads();
		starts.increaseAllStartUploads();
		assertEquals(0, starts.getStarts().size());
	}
}

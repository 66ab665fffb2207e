/*
 * Tests which stored failed uploads DBFailedLogManager hands out for retry. Each test restarts the
 * tracker against a LocalCollector, since the daily limit comes from the tracker's config. Three
 * logs set the retry count and date against that limit to test the cut-off, and a second test
 * changes the default locale while reading the due logs.
 */
package com.youdao.logstats.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.youdao.logstats.manager.LocalCollector;
import com.youdao.logstats.manager.YDLogTracker;
import com.youdao.logstats.model.FailedLog;
import com.youdao.logstats.model.Server;
import com.youdao.logstats.util.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DBFailedLogManagerTest {
    private LocalCollector collector;

    @Before
    public void setUp() throws Exception {
        collector = new LocalCollector();
        // getLogConfig below depends on a running tracker, so it is started before any test.
        collector.restartTracker();
    }

    @After
    public void tearDown() throws Exception {
        collector.shutdown();
    }

    /**
     * The Server carries default values; only content, retry date and retry count matter to these
     * tests.
     */
    private static FailedLog failedLog(String content, String retryDate, int retryTimes) {
        FailedLog log = new FailedLog();
        log.setLogContent(content);
        log.setLogServer(new Server());
        log.setLogRetryDate(retryDate);
        log.setLogRetryTimes(retryTimes);
        return log;
    }

    @Test
    public void failedLogsAreRetriedUpToTheDailyLimit() {
        DBFailedLogManager manager = new DBFailedLogManager(RuntimeEnvironment.getApplication());
        // Read from the live config rather than fixed, so the test holds whatever the limit is.
        int limit = YDLogTracker.getLogConfig().getDailyRetryTimes();
        // limit - 1 retries today: still due.
        manager.addFailedLog(failedLog("today_below_limit", DateUtil.currentDate(), limit - 1));
        // At the limit today: held back.
        manager.addFailedLog(failedLog("today_at_limit", DateUtil.currentDate(), limit));
        // At the limit on an earlier date: the count matters only for today, so this one is due.
        manager.addFailedLog(failedLog("earlier_at_limit", "2000-01-01", limit));

        List<String> due = new ArrayList<>();
        for (FailedLog log : manager.getFailedLogs(5)) {
            due.add(log.getLogContent());
        }
        // Due logs come back in the order they were added, without the one at today's limit.
        assertEquals(Arrays.asList("today_below_limit", "earlier_at_limit"), due);
        // The logs handed out leave the table; the one at today's limit waits for tomorrow.
        assertTrue(manager.getFailedLogs(5).isEmpty());
    }

    @Test
    public void failedLogsAreRetriedOnADeviceWhoseLocaleHasOtherDigits() {
        DBFailedLogManager manager = new DBFailedLogManager(RuntimeEnvironment.getApplication());
        manager.addFailedLog(failedLog("persian_device", "2000-01-01", 0));
        Locale locale = Locale.getDefault();
        // A locale whose digits differ from ASCII ones; the date comparison must still find the
        // old log.
        Locale.setDefault(Locale.forLanguageTag("fa-IR"));
        try {
            assertEquals(1, manager.getFailedLogs(5).size());
        } finally {
            // Restores the default locale so that other tests are not affected.
            Locale.setDefault(locale);
        }
    }
}

/*
 * Checks DateUtil's fiscal-year naming at the month boundaries and the exact start and end times.
 * Both dates are formatted in the default time zone, the same zone in which getDate builds them.
 */
package norvelor.datasources.interlib.util

import org.junit.Test

import java.text.SimpleDateFormat

import static org.junit.Assert.assertEquals

class DateUtilTest {
    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)
    }

    @Test
    void fiscalYearRunsJulyThroughJuneAndIsNamedByItsEndYear() {
        // July is the first month named by the next year, while June keeps the current year's
        // name.
        assertEquals(2025, DateUtil.getFiscalYear(2024, Calendar.JULY))
        assertEquals(2025, DateUtil.getFiscalYear(2025, Calendar.JUNE))
        assertEquals(2024, DateUtil.getFiscalYear(2024, Calendar.JANUARY))
        assertEquals(2025, DateUtil.getFiscalYear(2024, Calendar.DECEMBER))
        assertEquals(Calendar.JUNE, DateUtil.getFiscalYearEndMonth())
        // Boxed Integers check that the def parameters handle the arithmetic on them.
        assertEquals("2024-07-01 00:00:00", format(DateUtil.getFiscalYearStartDate(Integer.valueOf(2025))))
        assertEquals("2025-06-30 23:59:59", format(DateUtil.getFiscalYearEndDate(Integer.valueOf(2025))))
        assertEquals("2025-01-31 08:09:10", format(DateUtil.getDate(2025, Calendar.JANUARY, 31, 8, 9, 10)))
    }
}

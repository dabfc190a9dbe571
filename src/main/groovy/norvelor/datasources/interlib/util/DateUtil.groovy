/*
 * Fiscal-year dates for BorrowDirectService. The fiscal year runs July through June and is named by
 * the calendar year in which it ends. Months are zero-based, as Calendar.MONTH.
 */
package norvelor.datasources.interlib.util

class DateUtil {
    // June, the last month of a fiscal year; July, one later, starts the next.
    static final int FISCAL_YEAR_END_MONTH = Calendar.JUNE

    static int getFiscalYear(def year, def month) {
        return month > FISCAL_YEAR_END_MONTH ? year + 1 : year
    }

    static Date getDate(def year, def month, def day, def hour, def minute, def second) {
        Calendar calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(year, month, day, hour, minute, second)
        return calendar.getTime()
    }

    static int getFiscalYearEndMonth() {
        return FISCAL_YEAR_END_MONTH
    }

    static Date getFiscalYearStartDate(def fiscalYear) {
        return getDate(fiscalYear - 1, FISCAL_YEAR_END_MONTH + 1, 1, 0, 0, 0)
    }

    static Date getFiscalYearEndDate(def fiscalYear) {
        return getDate(fiscalYear, FISCAL_YEAR_END_MONTH, 30, 23, 59, 59)
    }
}

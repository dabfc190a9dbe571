/*
 * Tests BorrowDirectService's static loaders on the interlib_test tables. loadDataPerLibrary fills
 * the given map with an entry per library id as a Long, -1L for all libraries, and fiscalYear and
 * currentMonth keys. Each entry has borrowing and lending sections, whose month counts are keyed
 * by month number with -1 for the year total. The boolean argument chooses borrowing (true) or
 * lending (false).
 */
package norvelor.datasources.interlib.service

import groovy.sql.Sql
import norvelor.datasources.interlib.TestDatabase
import org.junit.Test

class BorrowDirectServiceTest {
    @Test
    void lendingFillsTheLendingSectionByLender() {
        Sql sql = TestDatabase.load("bd", [[1, "Alpha"], [2, "Beta"]], [
                [1, 2, "2024-08-01", "2024-08-02", "2024-08-05"],
                [1, 2, "2024-09-01", null, null]])
        def result = [:]
        // With false the rows are grouped by lender, so library 2 gets an entry and borrower 1
        // gets none.
        BorrowDirectService.loadDataPerLibrary(sql, 2025, false, result, BorrowDirectService.BD_SERVICE_KEY)
        sql.close()
        assert result.keySet() == [2L, -1L, "fiscalYear", "currentMonth"] as Set
        // Only the August request was shipped, so month 8 and the -1 total each count 1.
        assert result[2L].lending.currentFiscalYear == [8: 1, (-1): 1]
        assert result[-1L].lending.currentFiscalYear == [8: 1, (-1): 1]
        // From 2024-08-01 to 2024-08-05 is 4 days, and the unshipped request adds nothing to the
        // average.
        assert result[2L].lending.turnaroundReqRec == 4
        assert result[2L].borrowing.currentFiscalYear.isEmpty()
    }

    @Test
    void libraryListGivesAllLibrariesOrOnlyTheSelectedOnes() {
        Sql sql = TestDatabase.load("bd", [[1, "Alpha"], [2, "Beta"], [3, "Gamma"]], [])
        assert BorrowDirectService.getLibraryList(sql, "bd")*.institution == ["Alpha", "Beta", "Gamma"]
        // Selected ids may mix strings and numbers, and rows still come back ordered by
        // library_id.
        assert BorrowDirectService.getLibraryList(sql, "bd", ["3", 1])*.library_id == [1L, 3L]
        sql.close()
    }

    @Test(expected = NumberFormatException)
    void aNonNumericSelectedIdThrowsBeforeAnySqlRuns() {
        // with no connection, reaching the query would throw a NullPointerException instead
        BorrowDirectService.getLibraryList(null, "bd", [1, "2 or 1=1"])
    }

    @Test
    void theEzbServiceKeyReadsTheEzbTables() {
        // The bd tables get a library of their own, so a result holding library 1 would show that
        // the ezb key read the wrong tables.
        TestDatabase.load("bd", [[1, "Bd library"]], [[1, 2, "2024-08-01", "2024-08-02", "2024-08-03"]]).close()
        Sql sql = TestDatabase.load("ezb", [[7, "Ezb library"]], [
                [7, 8, "2024-09-01", "2024-09-02", "2024-09-03"],
                [7, 8, "2024-09-05", null, null]])
        def result = [:]
        BorrowDirectService.loadDataPerLibrary(sql, 2025, true, result, BorrowDirectService.EZB_SERVICE_KEY)
        assert result.keySet() == [7L, -1L, "fiscalYear", "currentMonth"] as Set
        assert result[7L].borrowing.currentFiscalYear == [9: 1, (-1): 1]
        // One of the two ezb requests was shipped, which gives 1 / 2.
        assert result[7L].borrowing.yearFillRate == 0.5
        assert BorrowDirectService.getLibraryList(sql, "ezb")*.institution == ["Ezb library"]
        sql.close()
    }

    @Test
    void theSummaryCountsEachRequestInTheWindowOnceAndUnfilledLibrariesGetFillRateZero() {
        // Requests at the first and last second of fiscal 2025 fall inside it, since BETWEEN
        // includes both ends.
        Sql sql = TestDatabase.load("bd", [], [
                [1, 9, "2024-07-01 00:00:00", "2024-07-02", "2024-07-03"],
                [1, 9, "2025-06-30 23:59:59", "2025-07-01", "2025-07-02"],
                [2, 9, "2024-07-15", "2024-07-16", "2024-07-17"],
                [3, 9, "2024-08-01", null, null],
                // just before fiscal year 2025 (so in 2024's last month) and just after it
                [1, 9, "2024-06-30 23:59:59", "2024-07-01", "2024-07-02"],
                [2, 9, "2025-07-01 00:00:00", "2025-07-02", "2025-07-03"]])
        def result = [:]
        BorrowDirectService.loadDataPerLibrary(sql, 2025, true, result, "bd")
        sql.close()
        def all = result[-1L].borrowing
        // July holds the requests of 2024-07-01 and 2024-07-15, and June holds the one of
        // 2025-06-30. The unshipped August request is not counted, and the request after the year
        // is in neither map.
        assert all.currentFiscalYear == [7: 2, 6: 1, (-1): 3]
        assert all.lastFiscalYear == [6: 1, (-1): 1]
        // Three shipped out of four requests in the window gives 0.75.
        assert all.yearFillRate == 0.75
        assert result[1L].borrowing.currentFiscalYear == [7: 1, 6: 1, (-1): 2]
        // Library 3's only request is unfilled, so its rate is 0 rather than missing.
        assert result[3L].borrowing.yearFillRate == 0
    }
}

/*
 * Tests BdSummaryDatasource against the interlib_test database. Each test reloads the bd tables
 * through TestDatabase, runs the datasource with TestDatabase.SETTINGS as its instance inputs, and
 * checks the rows that each() hands to its closure. Expected values are worked out from the loaded
 * requests against fiscal year 2025, which runs from July 2024 through June 2025.
 */
package norvelor.datasources.interlib

import groovy.sql.Sql
import norvelor.datasources.interlib.util.DateUtil
import org.junit.Test

import static org.junit.Assert.assertThrows

class BdSummaryDatasourceTest {
    /**
     * Collects every row that each() hands on. The fiscal year goes in unconverted, so tests can
     * pass null, an empty string or a non-number.
     */
    private static List handedRows(fiscalYear) {
        def bdSummary = new BdSummaryDatasource()
        bdSummary.datasource.putAll(TestDatabase.SETTINGS)
        def handed = []
        bdSummary.each([params: [fiscalYear: fiscalYear]]) { handed << it }
        return handed
    }

    @Test
    void inputsOfferTheInstanceSettingsAndAnOptionalFiscalYear() {
        def inputs = new BdSummaryDatasource().getInputs()
        assert inputs.instance.keySet() == ["url", "username", "password"] as Set
        assert inputs.request == [fiscalYear: null]
    }

    @Test
    void profileStoresTheBorrowingTableInTheDatasourceMapAndReturnsThatMap() {
        def bdSummary = new BdSummaryDatasource()
        bdSummary.datasource.url = TestDatabase.SETTINGS.url
        def returned = bdSummary.profile()
        assert returned.is(bdSummary.datasource) && returned.url == TestDatabase.SETTINGS.url
        def table = returned.profile.main_report
        assert table.table_name == "Borrowing"
        def names = table.columns*.column_name
        // The 31 columns are the library, three turnaround averages, three year columns, and an
        // items and last_year pair for each of the 12 months: 1 + 3 + 3 + 24.
        assert names.size() == 31
        assert names.take(9) == ["library", "req_rec", "req_shp", "shp_rec", "year_items", "year_fill_rate", "year_last_year", "1_items", "1_last_year"]
        assert names.takeRight(2) == ["12_items", "12_last_year"]
    }

    @Test
    void eachForAFiscalYearHandsAllLibrariesFirstThenARowPerLibrary() {
        TestDatabase.load("bd", [[1, "Alpha"], [2, "Beta"], [3, "Gamma"]], [
                [1, 2, "2024-07-10", "2024-07-12", "2024-07-15"],
                [1, 2, "2025-01-05", null, null],
                [2, 1, "2024-10-01", "2024-10-03", "2024-10-08"],
                [2, 1, "2024-10-20", "2024-10-22", "2024-10-26"],
                [1, 2, "2023-09-01", "2023-09-03", "2023-09-06"]]).close()
        def rows = handedRows(2025)
        assert rows*.library == ["All Libraries", "Alpha", "Beta", "Gamma"]
        def (all, alpha, beta, gamma) = rows
        // Fiscal 2025 holds four requests, and three of them were shipped, so year_items is 3 and
        // the fill rate is 3 / 4. The September 2023 request is the single last-year item.
        assert [all.year_items, all.year_fill_rate, all.year_last_year, all["7_items"], all["10_items"], all["9_last_year"]] == [3, 0.75, 1, 1, 2, 1]
        // The shipped requests took 5, 7 and 6 days from request to receipt, 2 days each from
        // request to shipment, and 3, 5 and 4 days from shipment to receipt, which averages to 6,
        // 2 and 4. The unshipped request has null dates, and AVG skips the null differences.
        assert [all.req_rec, all.req_shp, all.shp_rec] == [6, 2, 4]
        assert [alpha.year_items, alpha.year_fill_rate, alpha["7_items"], alpha["9_last_year"], alpha.req_rec, alpha.req_shp, alpha.shp_rec] == [1, 0.5, 1, 1, 5, 2, 3]
        // Beta borrowed both October requests, giving (7 + 6) / 2 = 6.5 and (5 + 4) / 2 = 4.5.
        assert [beta.year_items, beta.year_fill_rate, beta["10_items"], beta.year_last_year, beta.req_rec, beta.shp_rec] == [2, 1, 2, 0, 6.5, 4.5]
        // Gamma has no requests but still gets a row, and every figure in it is zero or null.
        assert gamma.findAll { it.key != "library" }.values().every { it == 0 || it == null }
    }

    @Test
    void eachWithoutAFiscalYearComparesTheYearToDateWithTheSameSpanAYearEarlier() {
        def today = Calendar.getInstance()
        int fiscalYear = DateUtil.getFiscalYear(today.get(Calendar.YEAR), today.get(Calendar.MONTH))
        def thisYearStart = DateUtil.getFiscalYearStartDate(fiscalYear)
        def lastYearStart = DateUtil.getFiscalYearStartDate(fiscalYear - 1)
        def lastYearEnd = DateUtil.getFiscalYearEndDate(fiscalYear - 1)
        TestDatabase.load("bd", [[1, "Alpha"]], [
                [1, 2, thisYearStart, thisYearStart, thisYearStart],
                [1, 2, lastYearStart, lastYearStart, lastYearStart],
                [1, 2, lastYearEnd, lastYearEnd, lastYearEnd]]).close()
        def rows = handedRows(null)
        assert rows*.library == ["All Libraries", "Alpha"]
        // Only the request at lastYearStart counts as last year, because the year-earlier span
        // stops a year before today and so leaves out lastYearEnd.
        assert [rows[1].year_items, rows[1].year_last_year, rows[1].year_fill_rate] == [1, 1, 1]
        // An empty fiscal year must give the same rows as null.
        assert handedRows("") == rows
    }

    @Test
    void libraryIdsFromIntColumnsKeepTheirCountsAndFillRates() {
        Sql sql = TestDatabase.load("bd", [[1, "Alpha"]], [
                [1, 2, "2024-08-01", "2024-08-02", "2024-08-03"],
                [1, 2, "2024-09-01", null, null]])
        // Narrowing the id columns to INT makes the driver return a different numeric type for
        // library ids, and the counts and rates must still line up.
        sql.execute("ALTER TABLE bd_request MODIFY borrower INT NOT NULL, MODIFY lender INT NOT NULL")
        try {
            def (all, alpha) = handedRows(2025)
            assert [all.year_fill_rate, alpha.year_items, alpha["8_items"], alpha.year_fill_rate] == [0.5, 1, 1, 0.5]
        } finally {
            sql.execute("ALTER TABLE bd_request MODIFY borrower BIGINT NOT NULL, MODIFY lender BIGINT NOT NULL")
            sql.close()
        }
    }

    @Test
    void eachClosesItsConnectionWhenItSucceedsAndWhenItFails() {
        Sql sql = TestDatabase.load("bd", [], [])
        // Counts the server connections open for the interlib user. This test's own connection is
        // in both counts, so equal counts mean each() left none open after a success or after the
        // thrown exception.
        def connections = { sql.firstRow("SELECT COUNT(*) AS n FROM information_schema.PROCESSLIST WHERE USER = 'interlib'").n }
        def before = connections()
        handedRows(2025)
        // A non-numeric fiscal year is expected to end in a MissingMethodException.
        assertThrows(MissingMethodException) { handedRows("not a year") }
        assert connections() == before
        sql.close()
    }
}

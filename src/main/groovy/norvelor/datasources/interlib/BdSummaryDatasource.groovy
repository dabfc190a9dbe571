/*
 * Builds a Borrow Direct borrowing summary table. profile() describes the columns. each() loads
 * per-library figures through BorrowDirectService over a MySQL connection and hands one row map at
 * a time to a closure. The datasource map is the shared state: each() reads url, username and
 * password from it, and profile() stores the column layout in it. The first row holds totals under
 * "All Libraries", followed by one row per library from the service's list.
 */
package norvelor.datasources.interlib

import norvelor.datasources.interlib.service.BorrowDirectService
import norvelor.plugins.table.core.Datasource

import groovy.sql.Sql

class BdSummaryDatasource implements Datasource {
    def datasource = [:]

    /**
     * Describes what a caller supplies: connection settings and an optional fiscal year.
     */
    def getInputs() {
        return [
                instance: [url: "", username: "", password: ""],
                request: [fiscalYear: null]
        ]
    }

    def profile() {
        def profile = [main_report: [table_name:"Borrowing", columns: [ [column_name: "library", type_name: "String"],
                                                                        [column_name: "req_rec", type_name: "float"],
                                                                        [column_name: "req_shp", type_name: "float"],
                                                                        [column_name: "shp_rec", type_name: "float"],
                                                                        [column_name: "year_items", type_name: "float"],
                                                                        [column_name: "year_fill_rate", type_name: "float"],
                                                                        [column_name: "year_last_year", type_name: "float"]
                                                                      ]
                                      ]
                     ]

        // Appends two columns per month, "1_items", "1_last_year" through "12_last_year", so the
        // table ends with 7 + 24 = 31 columns.
        def columns = profile.main_report.columns
        (1..12).each {
            columns.add([column_name: it + "_items", type_name: "float" ])
            columns.add([column_name: it + "_last_year", type_name: "float" ])
        }
        datasource.profile = profile
        // Returns the whole datasource map, connection keys included, not only the profile.
        return datasource
    }

    def each(builder, closure) {
        def sql = Sql.newInstance(datasource.url, datasource.username, datasource.password, "com.mysql.jdbc.Driver")
        try {
            Map summaryData = [:]
            // An empty or missing fiscal year becomes null under Groovy truth.
            def fiscalYear = builder.params.fiscalYear ? builder.params.fiscalYear : null
            def serviceKey = BorrowDirectService.BD_SERVICE_KEY
            BorrowDirectService.loadDataPerLibrary(sql, fiscalYear, true, summaryData, serviceKey)

            def libraries = BorrowDirectService.getLibraryList(sql, serviceKey)
            List dataRows = []
            // the entry under key -1 holds the totals for all libraries
            def currentDataMap = summaryData.get(-1L).borrowing
            def row = getRow("All Libraries", currentDataMap)
            dataRows.add(row)

            // The id is converted with longValue() because the summary keys are Longs, and an Integer
            // key would not match them. A library with no entry gets an empty map, so its row is
            // mostly zeros.
            libraries.each { library ->
                currentDataMap = summaryData.get(library.library_id.longValue()) != null ? summaryData.get(library.library_id.longValue()).borrowing : [:]
                row = getRow(library.institution, currentDataMap)
                dataRows.add(row)
            }

            // Runs the closure on every row and returns the row list.
            return dataRows.each(closure)
        } finally {
            sql.close()
        }
    }

    private getRow(libName, currentDataMap) {
        Map row = [:]
        row.library = libName
        row.req_rec = currentDataMap.turnaroundReqRec != null ? currentDataMap.turnaroundReqRec : 0
        row.req_shp = currentDataMap.turnaroundReqShp != null ? currentDataMap.turnaroundReqShp : 0
        row.shp_rec = currentDataMap.turnaroundShpRec != null ? currentDataMap.turnaroundShpRec : 0
        // The year figure is read at index -1, which for a Groovy list is its last element, while
        // months use indices 1 through 12 below.
        row.year_items = (currentDataMap.currentFiscalYear != null && currentDataMap.currentFiscalYear[-1] != null) ? currentDataMap.currentFiscalYear[-1] : 0
        // Unlike the other fields, this one has no 0 default and stays null when missing.
        row.year_fill_rate = currentDataMap.yearFillRate
        row.year_last_year = (currentDataMap.lastFiscalYear != null && currentDataMap.lastFiscalYear[-1] != null) ? currentDataMap.lastFiscalYear[-1] : 0
        (1..12).each { month ->
            row.put(month + "_items", (currentDataMap.currentFiscalYear != null && currentDataMap.currentFiscalYear[month] != null) ? currentDataMap.currentFiscalYear[month] : 0)
            row.put(month + "_last_year", (currentDataMap.lastFiscalYear != null && currentDataMap.lastFiscalYear[month] != null) ? currentDataMap.lastFiscalYear[month] : 0)
        }
        return row
    }
}

package norvelor.datasources.interlib

import groovy.sql.Sql

/**
 * The tests' own database, interlib_test, created by db/setup.sh. Each test replaces the rows of
 * the tables it reads.
 */
class TestDatabase {
    static final Map SETTINGS = [url: "jdbc:mysql://localhost:3306/interlib_test", username: "interlib", password: "interlib"]

    /**
     * Empties the prefix's tables, then inserts libraries as [id, institution] and requests as
     * [borrower, lender, request, shipment, receipt].
     */
    static Sql load(String prefix, List libraries, List requests) {
        Sql sql = Sql.newInstance(SETTINGS.url, SETTINGS.username, SETTINGS.password)
        sql.execute("DELETE FROM " + prefix + "_request")
        sql.execute("DELETE FROM " + prefix + "_library")
        libraries.each { sql.execute("INSERT INTO " + prefix + "_library (library_id, institution) VALUES (?, ?)", it) }
        requests.each {
            sql.execute("INSERT INTO " + prefix + "_request (borrower, lender, request_date, shipment_date, receipt_date) VALUES (?, ?, ?, ?, ?)", it)
        }
        return sql
    }
}

/*
 * Loads interlibrary-loan request counts, fill rates and turnaround times per library from SQL
 * whose text comes from a `BorrowDirectQueries` config class. The config class is parsed once, in
 * the static initializer. The public `loadDataPerLibrary` works out the date windows for the
 * current and previous fiscal year. It then runs several queries with those windows and merges
 * every row into the caller's `result` map, keyed by library id. Each library entry has a
 * borrowing and a lending section, created on first use, with month-keyed counts. Id -1 holds
 * totals summed over libraries, and month key -1 holds a row with no month.
 */
package norvelor.datasources.interlib.service

import norvelor.datasources.interlib.util.DateUtil
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 *
 * Retrieves data from BorrowDirect ILL DB for the following graphs:
 *  - Summary section
 *  - Borrowing and Lending graphs
 *
 */
class BorrowDirectService {

    static public String BD_SERVICE_KEY = "bd"
    static public String EZB_SERVICE_KEY = 'ezb'
    /**
     * Holds the parsed query config. It stays null if loading fails, and every query-building
     * method reads it.
     */
    static ConfigObject config
    private static final transient Logger log = LoggerFactory.getLogger(BorrowDirectService.class)

    static {
        // The loader's parent is this class's loader, so `BorrowDirectQueries` is looked up on the
        // same classpath.
        GroovyClassLoader classLoader = new GroovyClassLoader(BorrowDirectService.getClassLoader())
        try {
            config = new ConfigSlurper().parse(classLoader.loadClass("BorrowDirectQueries"))
        } catch (Exception e) {
            println "Failed to load queries"
            e.printStackTrace()
        }
    }

    /**
     * Returns start/end date pairs for the current and previous fiscal year, and records
     * `fiscalYear` and `currentMonth` into `result` when it is non-null. With no fiscal year, both
     * windows end on today's day and month: one in this year, one a year earlier. This compares
     * year-to-date against the same span a year ago.
     */
    private static def getSummaryDates(def fiscalYear, def result) {
        def currentFiscalYear = fiscalYear
        Date currentFiscalYearEnd = null
        Date lastFiscalYearEnd = null
        if (currentFiscalYear == null) {
            def currentDate = Calendar.getInstance()
            def currentYear = currentDate.get(Calendar.YEAR)
            // `Calendar.MONTH` is zero-based, so January is 0.
            def currentMonth = currentDate.get(Calendar.MONTH)
            currentFiscalYear = DateUtil.getFiscalYear(currentYear, currentMonth)
            if (result != null) {
                result.currentMonth = currentMonth
            }
            lastFiscalYearEnd = DateUtil.getDate(currentYear - 1, currentMonth, currentDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
            currentFiscalYearEnd = DateUtil.getDate(currentYear, currentMonth, currentDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
        } else {
            if (result != null) {
                // For a given fiscal year, the windows run to the fiscal year's end date rather
                // than to today.
                result.currentMonth = DateUtil.getFiscalYearEndMonth()
            }
            //for the last full fiscal year set the end date to the fiscal end date
            currentFiscalYearEnd = DateUtil.getFiscalYearEndDate(currentFiscalYear)
            lastFiscalYearEnd = DateUtil.getFiscalYearEndDate(currentFiscalYear - 1)
        }

        if (result != null) {
            result.fiscalYear = currentFiscalYear
        }

        Date currentFiscalYearStart = DateUtil.getFiscalYearStartDate(currentFiscalYear)
        def dates = [:]
        dates.currentFiscalYear = [currentFiscalYearStart, currentFiscalYearEnd]
        dates.lastFiscalYear = [DateUtil.getFiscalYearStartDate(currentFiscalYear - 1), lastFiscalYearEnd]

        return dates
    }

    /**
     * Queries all libraries. The service key is used as the table prefix, and no library selection
     * is applied.
     */
    static def loadDataPerLibrary(def sql, def fiscalYear, def isBorrowing, def result, def serviceKey) {
        def dates = getSummaryDates(fiscalYear, result)
        return loadDataPerLibraryInWindows(sql, isBorrowing, result, dates, null /*all libs*/, serviceKey, null)
    }

    /**
     * With `libId` null, rows are grouped by the library's own role column: borrower when
     * borrowing, lender when lending. With a `libId`, the query is filtered to that library in its
     * own role and grouped by the partner library instead. `selectedLibIds` further restricts the
     * grouping column.
     */
    private static def loadDataPerLibraryInWindows(def sql, def isBorrowing, def result, def dates, def libId, def tablePrefix, def selectedLibIds) {
        def libRoleColumn = null
        def keyForSection = null
        def additionalCondition = ""
        if (isBorrowing) {
            if (libId != null) {
                additionalCondition = "and " + config.borrowdirect.db.column.borrower + "=" + toLibId(libId)
                libRoleColumn = config.borrowdirect.db.column.lender
            } else {
                libRoleColumn = config.borrowdirect.db.column.borrower
            }
            keyForSection = "borrowing"
        } else {
            if (libId != null) {
                additionalCondition = "and " + config.borrowdirect.db.column.lender + "=" + toLibId(libId)
                libRoleColumn = config.borrowdirect.db.column.borrower
            } else {
                libRoleColumn = config.borrowdirect.db.column.lender
            }
            keyForSection = "lending"
        }
        if (selectedLibIds != null) {
            additionalCondition += " and " + libRoleColumn + getInClause(selectedLibIds)
        }
        // `allQuery` counts all requests. `query` counts filled requests per month, using the same
        // placeholders.
        def allQuery = getAdjustedQuery(config.queries.borrowdirect.countsPerLibrary, libRoleColumn, additionalCondition, tablePrefix)
        def query = getAdjustedQuery(config.queries.borrowdirect.countsPerLibraryMonthlyFilled, libRoleColumn, additionalCondition, tablePrefix)
        // the -1 entry holds the summary over all libraries
        def allLibDataSection = getLibDataMap(-1L, result).get(keyForSection)
        def sqlParams = dates.currentFiscalYear
        if (log.isDebugEnabled()) {
            log.debug("Runnig query for currentFiscalYear: " + query + " params=" + sqlParams)
        }
        // Each row gives the library id in column 0 and the month in column 1. The id is converted
        // with `longValue`, so an INT column's Integer ids match the Long keys. A null month is
        // stored under key -1.
        sql.eachRow(query, sqlParams) {
            def libData = getLibDataMap(it[0].longValue(), result)
            int currentKey = (it[1] != null) ? it[1] : -1
            libData.get(keyForSection).currentFiscalYear.put(currentKey, it.requestsNum)
            // Only rows with an id above 0 are summed into the -1 summary entry. For example,
            // months 3 of libraries 5 and 7 with 10 and 4 requests give 14 under summary month 3.
            if (it[0] > 0) {
                //update all libs summary
                def prevValue = allLibDataSection.currentFiscalYear
                        .get(currentKey)
                if (prevValue == null) {
                    prevValue = 0
                }
                allLibDataSection.currentFiscalYear.put(currentKey, it.requestsNum + prevValue)
                //when lending for a single library, currentKey == -1 sets a fill rate of 1
                if ((currentKey == -1) && !isBorrowing && (libId != null)) {
                    libData.get(keyForSection).yearFillRate = 1
                }
            }
        }

        //calculate turn around times
        def turnaroundQuery =
                getAdjustedQuery(config.queries.borrowdirect.turnaroundPerLibrary, libRoleColumn, additionalCondition, tablePrefix)
        if (log.isDebugEnabled()) {
            log.debug("Runnig query for turnaround: " + turnaroundQuery + " params=" + sqlParams)
        }
        sql.eachRow(turnaroundQuery, sqlParams) {
            // The id is converted with `longValue`, so the key has the same Long type as the -1L
            // summary key.
            def libData = getLibDataMap(it[0].longValue(), result)
            def currentMap = libData.get(keyForSection)
            currentMap.turnaroundReqRec = it.turnaroundReqRec
            currentMap.turnaroundReqShp = it.turnaroundReqShp
            currentMap.turnaroundShpRec = it.turnaroundShpRec
        }

        // calculate yearFillRate
        if (isBorrowing) {
            if (libId == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Runnig query for yearFillRate: " + allQuery + " params=" + sqlParams)
                }
                sql.eachRow(allQuery, sqlParams) {
                    def libData = getLibDataMap(it[0].longValue(), result)
                    def currentMap = libData.get(keyForSection)
                    if (currentMap.currentFiscalYear.get(-1) == null) {
                        currentMap.currentFiscalYear.put(-1, 0)
                    }
                    // Fill rate is filled requests (month key -1) divided by all requests. For
                    // example, 80 filled of 100 gives 0.8. If there are no requests, the rate is
                    // -1. A library with no filled row counts as 0 filled.
                    currentMap.yearFillRate = (it.requestsNum != 0) ? currentMap.currentFiscalYear.get(-1) / (float) it.requestsNum : -1
                }
            }
        } else {
            if (libId != null) {
                def unfilledReqsQuery = getAdjustedQuery(config.queries.borrowdirect.countsPerLibraryUnfilled, libRoleColumn, additionalCondition, tablePrefix)
                // The unfilled query takes the window dates and then the library id as its third
                // bound parameter.
                def unfilledReqsParams = [dates.currentFiscalYear[0], dates.currentFiscalYear[1], libId]
                if (log.isDebugEnabled()) {
                    log.debug("Runnig query for yearFillRate: lending: " + unfilledReqsQuery + " params=" + unfilledReqsParams)
                }
                sql.eachRow(unfilledReqsQuery, unfilledReqsParams) {
                    def libData = getLibDataMap(it[0].longValue(), result)
                    def currentMap = libData.get(keyForSection)
                    if (currentMap.currentFiscalYear.get(-1) == null) {
                        currentMap.currentFiscalYear.put(-1, 0)
                    }
                    // For single-library lending, the total is filled plus unfilled. For example,
                    // 80 filled and 20 unfilled give 80/100 = 0.8.
                    def allRequests = currentMap.currentFiscalYear.get(-1) + it.requestsNum

                    currentMap.yearFillRate = (allRequests != 0) ? currentMap.currentFiscalYear.get(-1) / (float) allRequests : -1
                }
            }
        }

        //LAST FISCAL YEAR
        sqlParams = dates.lastFiscalYear
        if (log.isDebugEnabled()) {
            log.debug("Runnig query for lastFiscalYear: " + query + " params=" + sqlParams)
        }
        sql.eachRow(query, sqlParams) {
            def libData = getLibDataMap(it[0].longValue(), result)
            int currentKey = (it[1] != null) ? it[1] : -1
            libData.get(keyForSection).lastFiscalYear.put(currentKey, it.requestsNum)

            // As for the current fiscal year, only rows with an id above 0 are summed.
            if (it[0] > 0) {
                //update all libs  summary
                def prevValue = allLibDataSection.lastFiscalYear.get(currentKey)
                if (prevValue == null) {
                    prevValue = 0
                }
                allLibDataSection.lastFiscalYear.put(currentKey, it.requestsNum + prevValue)
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Done for " + keyForSection)
        }
        return result
    }

    static def getLibraryList(def sql, def serviceKey, def selectedLibIds = null) {
        // Builds a `where` clause only when libraries are selected. Otherwise the
        // `{add_condition}` placeholder is replaced by an empty string.
        def additionalCondition = (selectedLibIds != null) ? " where library_id " + getInClause(selectedLibIds) : ""
        def query = prepareQuery(config.queries.borrowdirect.libraryList, serviceKey)
        query = query.replaceAll("\\{add_condition\\}", additionalCondition)
        return sql.rows(query, [])
    }

    private static def getInClause(def paramList) {
        // Each id passes through `toLibId`, so a value that cannot be converted to Long throws
        // before any SQL is built.
        return " IN (" + paramList.collect { toLibId(it) }.join(",") + ")"
    }

    private static Long toLibId(def value) {
        return value as Long
    }

    /**
     * Fills the `{lib_role}`, `{add_condition}` and `{table_prefix}` placeholders in that order.
     * Because `replaceAll` treats its replacement as a regex replacement, a `$` or `\` in these
     * values would be interpreted.
     */
    private static String getAdjustedQuery(def query, def libRoleColumn, def additionalCondition, def tablePrefix) {
        def result = query.replaceAll("\\{lib_role\\}", libRoleColumn)
        result = result.replaceAll("\\{add_condition\\}", additionalCondition)
        return prepareQuery(result, tablePrefix)
    }

    private static String prepareQuery(def query, def tablePrefix) {
        return query.replaceAll("\\{table_prefix\\}", tablePrefix)
    }

    /**
     * Creates the entry for a library on first use with empty month maps for both sections. Later
     * calls then return that same map, so results from all the queries accumulate into it.
     */
    private static def getLibDataMap(def libId, def container) {
        if (container.get(libId) == null) {
            container.put(libId, ["borrowing": ["currentFiscalYear": [:], "lastFiscalYear": [:]],
                                  "lending": ["currentFiscalYear": [:], "lastFiscalYear": [:]]
            ])
        }
        return container.get(libId)
    }
}

/*
 * SQL text read by BorrowDirectService through ConfigSlurper. {table_prefix} is the service key (bd,
 * ezb), {lib_role} the library column a query groups by, and {add_condition} an optional "and ..."
 * condition. The two ? are the window's start and end. A row that WITH ROLLUP adds for all libraries
 * comes back under library id -1, and a library's total over all months with a null month.
 */
borrowdirect {
    db {
        column {
            borrower = "borrower"
            lender = "lender"
        }
    }
}

queries {
    borrowdirect {
        countsPerLibraryMonthlyFilled = """
            SELECT COALESCE({lib_role}, -1) AS library_id, MONTH(request_date) AS month, COUNT(*) AS requestsNum
            FROM {table_prefix}_request
            WHERE shipment_date IS NOT NULL AND request_date BETWEEN ? AND ? {add_condition}
            GROUP BY {lib_role}, MONTH(request_date) WITH ROLLUP"""

        countsPerLibrary = """
            SELECT COALESCE({lib_role}, -1) AS library_id, COUNT(*) AS requestsNum
            FROM {table_prefix}_request
            WHERE request_date BETWEEN ? AND ? {add_condition}
            GROUP BY {lib_role} WITH ROLLUP"""

        turnaroundPerLibrary = """
            SELECT COALESCE({lib_role}, -1) AS library_id,
                AVG(DATEDIFF(receipt_date, request_date)) AS turnaroundReqRec,
                AVG(DATEDIFF(shipment_date, request_date)) AS turnaroundReqShp,
                AVG(DATEDIFF(receipt_date, shipment_date)) AS turnaroundShpRec
            FROM {table_prefix}_request
            WHERE request_date BETWEEN ? AND ? {add_condition}
            GROUP BY {lib_role} WITH ROLLUP"""

        // The third ? is the lending library.
        countsPerLibraryUnfilled = """
            SELECT {lib_role} AS library_id, COUNT(*) AS requestsNum
            FROM {table_prefix}_request
            WHERE shipment_date IS NULL AND request_date BETWEEN ? AND ? AND lender = ?
            GROUP BY {lib_role}"""

        libraryList = """
            SELECT library_id, institution FROM {table_prefix}_library {add_condition} ORDER BY library_id"""
    }
}

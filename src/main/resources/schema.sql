-- Tables read by BorrowDirectService through BorrowDirectQueries, once per service key (bd, ezb).
-- A request is filled once it has a shipment date.
CREATE TABLE IF NOT EXISTS bd_library (
    library_id BIGINT NOT NULL PRIMARY KEY,
    institution VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS bd_request (
    request_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    borrower BIGINT NOT NULL,
    lender BIGINT NOT NULL,
    request_date DATETIME NOT NULL,
    shipment_date DATETIME NULL,
    receipt_date DATETIME NULL
);
CREATE TABLE IF NOT EXISTS ezb_library LIKE bd_library;
CREATE TABLE IF NOT EXISTS ezb_request LIKE bd_request;

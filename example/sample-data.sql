-- Sample data for the example: three libraries and their requests in fiscal years 2024 and 2025
-- (July through June), plus one each in the year to date and the same span a year earlier.
-- A request without a shipment date is unfilled. Safe to load again.
DELETE FROM bd_request;
DELETE FROM bd_library;
INSERT INTO bd_library (library_id, institution) VALUES
    (1, 'Alpha University'), (2, 'Beta College'), (3, 'Gamma Institute');
INSERT INTO bd_request (borrower, lender, request_date, shipment_date, receipt_date) VALUES
    (1, 2, '2024-07-10', '2024-07-12', '2024-07-15'),
    (1, 3, '2024-07-20', '2024-07-21', '2024-07-25'),
    (1, 2, '2025-01-05', NULL, NULL),
    (2, 1, '2024-10-01', '2024-10-03', '2024-10-08'),
    (2, 3, '2025-06-30 12:00:00', '2025-07-02', '2025-07-05'),
    (3, 1, '2025-03-15', NULL, NULL),
    (1, 2, '2023-09-01', '2023-09-03', '2023-09-06'),
    (2, 1, '2024-02-10', '2024-02-11', '2024-02-14'),
    (1, 2, '2025-08-04', '2025-08-06', '2025-08-10'),
    (1, 2, '2026-08-03', '2026-08-05', '2026-08-09');

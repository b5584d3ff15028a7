-- Schema of assets/master.sqlite, the empty database that DatabaseManager.createDatabase copies on first start.
-- Tables read with SELECT * and column indexes keep the column order of their readers.
-- Each temp_ table has the same columns in the same order as its twin (INSERT INTO x SELECT * FROM temp_x).
-- The temp_ ids are the rowid that insert() returns; the twins' ids are re-keyed to server ids, so they are not unique.

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE version (version INTEGER);
INSERT INTO version VALUES (1);

CREATE TABLE temp_trans (
  id INTEGER PRIMARY KEY, company_name TEXT, company_id INTEGER, cust_code TEXT, cust_name TEXT, cust_name2 TEXT,
  cust_tax_code TEXT, cust_tax_rate TEXT, cust_price_tag TEXT, currency_code TEXT, currency_rate TEXT,
  area TEXT, country TEXT, agent TEXT, term TEXT,
  bef_tax_amt REAL, tax_amt REAL, total_amt REAL, one_cent_adj REAL, five_cent_adj REAL,
  is_one_cent INTEGER, is_five_cent INTEGER, trans_no TEXT, trans_type INTEGER, trans_status_id INTEGER,
  trans_item_count INTEGER, is_cancelled INTEGER, is_tax_inclusive INTEGER, is_confirm INTEGER,
  created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, sent_at TEXT, app_version TEXT,
  print_count INTEGER, project TEXT, latitude TEXT, longitude TEXT,
  address1 TEXT, address2 TEXT, address3 TEXT, address4 TEXT, phone TEXT, fax TEXT, email TEXT, attention TEXT,
  branch_type TEXT, branch_name TEXT,
  d_address1 TEXT, d_address2 TEXT, d_address3 TEXT, d_address4 TEXT, d_phone TEXT, d_fax TEXT, d_email TEXT, d_attention TEXT,
  credit_limit_ctrl INTEGER, overdue_ctrl INTEGER,
  remark1 TEXT, remark2 TEXT, remark3 TEXT, remark4 TEXT, remark5 TEXT,
  user_type INTEGER, location TEXT, check_in_lat REAL, check_in_lon REAL, check_in_addr TEXT, check_in_type TEXT
);

CREATE TABLE trans (
  id INTEGER, company_name TEXT, company_id INTEGER, cust_code TEXT, cust_name TEXT, cust_name2 TEXT,
  cust_tax_code TEXT, cust_tax_rate TEXT, cust_price_tag TEXT, currency_code TEXT, currency_rate TEXT,
  area TEXT, country TEXT, agent TEXT, term TEXT,
  bef_tax_amt REAL, tax_amt REAL, total_amt REAL, one_cent_adj REAL, five_cent_adj REAL,
  is_one_cent INTEGER, is_five_cent INTEGER, trans_no TEXT, trans_type INTEGER, trans_status_id INTEGER,
  trans_item_count INTEGER, is_cancelled INTEGER, is_tax_inclusive INTEGER, is_confirm INTEGER,
  created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, sent_at TEXT, app_version TEXT,
  print_count INTEGER, project TEXT, latitude TEXT, longitude TEXT,
  address1 TEXT, address2 TEXT, address3 TEXT, address4 TEXT, phone TEXT, fax TEXT, email TEXT, attention TEXT,
  branch_type TEXT, branch_name TEXT,
  d_address1 TEXT, d_address2 TEXT, d_address3 TEXT, d_address4 TEXT, d_phone TEXT, d_fax TEXT, d_email TEXT, d_attention TEXT,
  credit_limit_ctrl INTEGER, overdue_ctrl INTEGER,
  remark1 TEXT, remark2 TEXT, remark3 TEXT, remark4 TEXT, remark5 TEXT,
  user_type INTEGER, location TEXT, check_in_lat REAL, check_in_lon REAL, check_in_addr TEXT, check_in_type TEXT
);

CREATE TABLE temp_trans_dtl (
  id INTEGER PRIMARY KEY AUTOINCREMENT, trans_id INTEGER, stock_id INTEGER, stock_code TEXT,
  description TEXT, description2 TEXT, description3 TEXT, uom TEXT, rate REAL, unit_price REAL, quantity REAL,
  disc_pattern TEXT, disc_amt REAL, disc_total_amt REAL, sub_total REAL, tax_amt REAL, tax_inc_amt REAL,
  tax_code TEXT, tax_rate TEXT, is_tax_inclusive INTEGER, project TEXT, location TEXT, seq INTEGER,
  delivery_date TEXT, printable INTEGER, barcode TEXT, stock_group TEXT, stock_category TEXT, type INTEGER, img_path TEXT,
  remark_dtl1 TEXT, remark_dtl2 TEXT, remark_dtl3 TEXT, remark_dtl4 TEXT, remark_dtl5 TEXT,
  remark_dtl6 TEXT, remark_dtl7 TEXT, remark_dtl8 TEXT, remark_dtl9 TEXT, remark_dtl10 TEXT
);

CREATE TABLE trans_dtl (
  id INTEGER, trans_id INTEGER, stock_id INTEGER, stock_code TEXT,
  description TEXT, description2 TEXT, description3 TEXT, uom TEXT, rate REAL, unit_price REAL, quantity REAL,
  disc_pattern TEXT, disc_amt REAL, disc_total_amt REAL, sub_total REAL, tax_amt REAL, tax_inc_amt REAL,
  tax_code TEXT, tax_rate TEXT, is_tax_inclusive INTEGER, project TEXT, location TEXT, seq INTEGER,
  delivery_date TEXT, printable INTEGER, barcode TEXT, stock_group TEXT, stock_category TEXT, type INTEGER, img_path TEXT,
  remark_dtl1 TEXT, remark_dtl2 TEXT, remark_dtl3 TEXT, remark_dtl4 TEXT, remark_dtl5 TEXT,
  remark_dtl6 TEXT, remark_dtl7 TEXT, remark_dtl8 TEXT, remark_dtl9 TEXT, remark_dtl10 TEXT
);

CREATE TABLE temp_payment (
  id INTEGER PRIMARY KEY AUTOINCREMENT, company_name TEXT, company_id INTEGER, cust_code TEXT, cust_name TEXT,
  description TEXT, area TEXT, agent TEXT, trans_no TEXT, trans_type INTEGER, trans_status_id INTEGER,
  payment_method TEXT, cheque_number TEXT, cheque_date TEXT, journal TEXT, currency_code TEXT, currency_rate TEXT,
  remark1 TEXT, remark2 TEXT, project TEXT, location TEXT, total_amt REAL, unapplied_amt REAL,
  latitude TEXT, longitude TEXT, created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, sent_at TEXT,
  is_cancelled INTEGER, is_deleted INTEGER, deleted_at TEXT, app_version TEXT, print_count INTEGER,
  doc_trans_no TEXT, doc_trans_id INTEGER, coordinate_x REAL, coordinate_y REAL, checkin_address TEXT, type TEXT,
  is_confirm INTEGER
);

CREATE TABLE payment (
  id INTEGER, company_name TEXT, company_id INTEGER, cust_code TEXT, cust_name TEXT,
  description TEXT, area TEXT, agent TEXT, trans_no TEXT, trans_type INTEGER, trans_status_id INTEGER,
  payment_method TEXT, cheque_number TEXT, cheque_date TEXT, journal TEXT, currency_code TEXT, currency_rate TEXT,
  remark1 TEXT, remark2 TEXT, project TEXT, location TEXT, total_amt REAL, unapplied_amt REAL,
  latitude TEXT, longitude TEXT, created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, sent_at TEXT,
  is_cancelled INTEGER, is_deleted INTEGER, deleted_at TEXT, app_version TEXT, print_count INTEGER,
  doc_trans_no TEXT, doc_trans_id INTEGER, coordinate_x REAL, coordinate_y REAL, checkin_address TEXT, type TEXT,
  is_confirm INTEGER
);

CREATE TABLE temp_payment_dtl (
  id INTEGER PRIMARY KEY AUTOINCREMENT, trans_id INTEGER, ko_trans_id INTEGER, ko_trans_no TEXT, ko_created_at TEXT,
  ko_trans_type INTEGER, ko_total_amt REAL, ko_pay_amt REAL, ko_outstanding_amt REAL, doc_trans_date TEXT, doc_term TEXT
);

CREATE TABLE payment_dtl (
  id INTEGER, trans_id INTEGER, ko_trans_id INTEGER, ko_trans_no TEXT, ko_created_at TEXT,
  ko_trans_type INTEGER, ko_total_amt REAL, ko_pay_amt REAL, ko_outstanding_amt REAL, doc_trans_date TEXT, doc_term TEXT
);

CREATE TABLE trans_number (id INTEGER, trans_type_id INTEGER, prefix TEXT, digit INTEGER, next_number INTEGER, pivot_id INTEGER);

CREATE TABLE trans_type (id INTEGER PRIMARY KEY, trans_type TEXT);
INSERT INTO trans_type VALUES (2, 'Sales Order');

CREATE TABLE company (id INTEGER PRIMARY KEY, company_name TEXT, active INTEGER, created_at TEXT, updated_at TEXT, deleted_at TEXT);

CREATE TABLE company_info (
  id INTEGER PRIMARY KEY, company_id INTEGER, email TEXT, reg_no TEXT,
  address_1 TEXT, address_2 TEXT, address_3 TEXT, address_4 TEXT, tax_code TEXT, tax_rate REAL,
  phone TEXT, fax TEXT, website TEXT, logo_img_path TEXT, price_decimal INTEGER, stock_decimal INTEGER
);

CREATE TABLE user_has_company (id INTEGER, company_id INTEGER, user_id INTEGER);

CREATE TABLE user_has_setting (
  id INTEGER, company_id INTEGER, user_id INTEGER, setting_id INTEGER, value TEXT,
  pivot_id INTEGER, setting_detail_id INTEGER, setting TEXT, caption TEXT
);

CREATE TABLE user_info (
  id INTEGER, pivot_id INTEGER, code TEXT, active INTEGER, location TEXT, modify_by TEXT, created_at TEXT, updated_at TEXT
);

CREATE TABLE setting (id INTEGER, setting TEXT, value TEXT);

CREATE TABLE app_label (id INTEGER, label TEXT, caption TEXT);

CREATE TABLE module (id INTEGER, company_id INTEGER, module_id INTEGER, sub_module_id INTEGER, sub_module TEXT);

CREATE TABLE report_section (id INTEGER, name TEXT);

CREATE TABLE report_has_module (section TEXT, sub_module TEXT, udf TEXT, company_id INTEGER);

CREATE TABLE sync_log (
  id INTEGER, company_id INTEGER, module_id INTEGER, sub_module_id INTEGER, created_at TEXT, finished_at TEXT, status TEXT
);

CREATE TABLE payment_method (
  id INTEGER, company_id INTEGER, payment_method TEXT, bank_account TEXT, journal_type TEXT, is_active TEXT
);

CREATE TABLE customer (
  id INTEGER PRIMARY KEY, company_id INTEGER, cust_code TEXT, cust_name TEXT, cust_name2 TEXT, cust_type TEXT,
  register_no TEXT, area TEXT, agent TEXT, email TEXT, currency_code TEXT, credit_terms TEXT,
  credit_limit REAL, outstanding REAL, overdue_limit REAL, overdue REAL, price_tag TEXT, discount_percent TEXT,
  rounding_method TEXT, web_url TEXT, tax_code TEXT, tax_rate TEXT, tax_register_no TEXT, tax_type TEXT,
  is_tax_registered INTEGER, is_exceed INTEGER, is_active INTEGER, created_type TEXT,
  created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, deleted_at TEXT, deleted_by TEXT, sync_count INTEGER
);

CREATE TABLE customer_info (
  id INTEGER, company_id INTEGER, cust_code TEXT, branch_type TEXT, branch_name TEXT,
  address1 TEXT, address2 TEXT, address3 TEXT, address4 TEXT, attention TEXT,
  phone1 TEXT, phone2 TEXT, fax1 TEXT, fax2 TEXT, email TEXT, seq INTEGER,
  created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, deleted_at TEXT, deleted_by TEXT, sync_count INTEGER
);

CREATE TABLE customer_aging (
  company_id INTEGER, trans_no TEXT, trans_type INTEGER, created_at TEXT, cust_code TEXT, cust_name TEXT,
  agent TEXT, term TEXT, total_amt REAL, pdc REAL, one_month REAL, two_month REAL, three_month REAL,
  four_month REAL, five_month REAL, six_month REAL, sync_count INTEGER
);

CREATE TABLE customer_payment_knockoff (
  company_id INTEGER, trans_no TEXT, created_at TEXT, trans_type INTEGER, cust_code TEXT, cust_name TEXT,
  agent TEXT, total_amt REAL, outstanding_amt REAL, due_date TEXT, term TEXT
);

CREATE TABLE stock (
  id INTEGER, company_id INTEGER, stock_code TEXT, description TEXT, description2 TEXT, description3 TEXT,
  bal_qty REAL, tax_code TEXT, tax_rate TEXT, tax_type TEXT, stock_group TEXT, stock_category TEXT,
  stock_brand TEXT, stock_type TEXT, back_order_control TEXT, is_active INTEGER, udf1 TEXT, udf2 TEXT, udf3 TEXT,
  remark1 TEXT, remark2 TEXT, remark3 TEXT, remark4 TEXT, remark5 TEXT, created_type TEXT,
  created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, deleted_at TEXT, deleted_by TEXT, sync_count INTEGER
);

CREATE TABLE stock_uom (
  id INTEGER, company_id INTEGER, stock_code TEXT, uom TEXT, rate REAL, shelf TEXT, bal_qty REAL, barcode TEXT,
  ref_price REAL, min_sale_price REAL, max_sale_price REAL, ref_cost REAL, min_cost REAL, max_cost REAL,
  min_qty REAL, max_qty REAL, udf1 TEXT, udf2 TEXT, udf3 TEXT, is_base INTEGER, is_sales_uom INTEGER,
  created_type TEXT, created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT,
  deleted_at TEXT, deleted_by TEXT, sync_count INTEGER
);

CREATE TABLE stock_img (id INTEGER, company_id INTEGER, stock_code TEXT, uom TEXT, img_path TEXT);

CREATE TABLE stock_group (id INTEGER, company_id INTEGER, stock_group TEXT, description TEXT);

CREATE TABLE stock_category (id INTEGER, company_id INTEGER, stock_category TEXT, description TEXT);

CREATE TABLE stock_brand (id INTEGER, company_id INTEGER, stock_brand TEXT, description TEXT);

CREATE TABLE stock_price_tag (
  id INTEGER, company_id INTEGER, stock_code TEXT, cust_code TEXT, seq INTEGER, price_tag TEXT, uom TEXT,
  quantity REAL, ref_price REAL, discount TEXT, valid_from TEXT, valid_to TEXT, sync_count INTEGER, created_type TEXT
);

CREATE TABLE sales_outstanding_so (
  company_id INTEGER, cust_code TEXT, cust_name TEXT, cust_name2 TEXT, trans_no TEXT, created_at TEXT,
  agent TEXT, term TEXT, total_amt REAL, stock_id INTEGER, stock_code TEXT, description TEXT,
  description2 TEXT, description3 TEXT, uom TEXT, unit_price REAL, order_qty REAL, transfer_qty REAL,
  outstanding_qty REAL, outstanding_amount REAL, sync_count INTEGER
);

CREATE TABLE app_notification (id INTEGER PRIMARY KEY, title TEXT, description TEXT, type INTEGER, is_read INTEGER, created_at TEXT);

-- Sales history: the sync fills the temp_ tables; the reports read the twins (CN: only the report filter reads it).

CREATE TABLE temp_sales_inv_history (
  id INTEGER, trans_id INTEGER, company_name TEXT, company_id INTEGER, cust_code TEXT, cust_name TEXT, cust_name2 TEXT,
  cust_tax_code TEXT, cust_tax_rate TEXT, cust_price_tag TEXT, currency_code TEXT, currency_rate TEXT,
  area TEXT, country TEXT, agent TEXT, term TEXT,
  bef_tax_amt REAL, tax_amt REAL, total_amt REAL, one_cent_adj REAL, five_cent_adj REAL,
  is_one_cent INTEGER, is_five_cent INTEGER, trans_no TEXT, trans_type INTEGER, trans_status INTEGER,
  trans_item_count INTEGER, is_cancelled INTEGER, is_tax_inclusive INTEGER, is_confirm INTEGER,
  created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, sent_at TEXT, app_version TEXT,
  print_count INTEGER, project TEXT, latitude TEXT, longitude TEXT,
  address1 TEXT, address2 TEXT, address3 TEXT, address4 TEXT, phone TEXT, fax TEXT, email TEXT, attention TEXT,
  branch_type TEXT, branch_name TEXT,
  d_address1 TEXT, d_address2 TEXT, d_address3 TEXT, d_address4 TEXT, d_phone TEXT, d_fax TEXT, d_email TEXT, d_attention TEXT,
  credit_limit_ctrl INTEGER, overdue_ctrl INTEGER,
  remark1 TEXT, remark2 TEXT, remark3 TEXT, remark4 TEXT, remark5 TEXT,
  user_type INTEGER, sync_count INTEGER
);

CREATE TABLE temp_sales_inv_history_dtl (
  id INTEGER, trans_id INTEGER, stock_id INTEGER, stock_code TEXT,
  description TEXT, description2 TEXT, description3 TEXT, uom TEXT, rate REAL, unit_price REAL, quantity REAL,
  disc_pattern TEXT, disc_total_amt REAL, sub_total REAL, tax_amt REAL, tax_inc_amt REAL,
  tax_code TEXT, tax_rate TEXT, is_tax_inclusive INTEGER, project TEXT, location TEXT, seq INTEGER,
  delivery_date TEXT, printable INTEGER, barcode TEXT, type INTEGER, img_path TEXT,
  remark_dtl1 TEXT, remark_dtl2 TEXT, remark_dtl3 TEXT, remark_dtl4 TEXT, remark_dtl5 TEXT,
  remark_dtl6 TEXT, remark_dtl7 TEXT, remark_dtl8 TEXT, remark_dtl9 TEXT, remark_dtl10 TEXT,
  sync_count INTEGER, trans_no TEXT, company_id INTEGER
);

CREATE TABLE sales_inv_history (
  id INTEGER, trans_id INTEGER, company_name TEXT, company_id INTEGER, cust_code TEXT, cust_name TEXT, cust_name2 TEXT,
  cust_tax_code TEXT, cust_tax_rate TEXT, cust_price_tag TEXT, currency_code TEXT, currency_rate TEXT,
  area TEXT, country TEXT, agent TEXT, term TEXT,
  bef_tax_amt REAL, tax_amt REAL, total_amt REAL, one_cent_adj REAL, five_cent_adj REAL,
  is_one_cent INTEGER, is_five_cent INTEGER, trans_no TEXT, trans_type INTEGER, trans_status INTEGER,
  trans_item_count INTEGER, is_cancelled INTEGER, is_tax_inclusive INTEGER, is_confirm INTEGER,
  created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, sent_at TEXT, app_version TEXT,
  print_count INTEGER, project TEXT, latitude TEXT, longitude TEXT,
  address1 TEXT, address2 TEXT, address3 TEXT, address4 TEXT, phone TEXT, fax TEXT, email TEXT, attention TEXT,
  branch_type TEXT, branch_name TEXT,
  d_address1 TEXT, d_address2 TEXT, d_address3 TEXT, d_address4 TEXT, d_phone TEXT, d_fax TEXT, d_email TEXT, d_attention TEXT,
  credit_limit_ctrl INTEGER, overdue_ctrl INTEGER,
  remark1 TEXT, remark2 TEXT, remark3 TEXT, remark4 TEXT, remark5 TEXT,
  user_type INTEGER, sync_count INTEGER
);

CREATE TABLE sales_inv_history_dtl (
  id INTEGER, trans_id INTEGER, stock_id INTEGER, stock_code TEXT,
  description TEXT, description2 TEXT, description3 TEXT, uom TEXT, rate REAL, unit_price REAL, quantity REAL,
  disc_pattern TEXT, disc_total_amt REAL, sub_total REAL, tax_amt REAL, tax_inc_amt REAL,
  tax_code TEXT, tax_rate TEXT, is_tax_inclusive INTEGER, project TEXT, location TEXT, seq INTEGER,
  delivery_date TEXT, printable INTEGER, barcode TEXT, type INTEGER, img_path TEXT,
  remark_dtl1 TEXT, remark_dtl2 TEXT, remark_dtl3 TEXT, remark_dtl4 TEXT, remark_dtl5 TEXT,
  remark_dtl6 TEXT, remark_dtl7 TEXT, remark_dtl8 TEXT, remark_dtl9 TEXT, remark_dtl10 TEXT,
  sync_count INTEGER, trans_no TEXT, company_id INTEGER
);

CREATE TABLE temp_sales_do_history (
  id INTEGER, trans_id INTEGER, company_name TEXT, company_id INTEGER, cust_code TEXT, cust_name TEXT, cust_name2 TEXT,
  cust_tax_code TEXT, cust_tax_rate TEXT, cust_price_tag TEXT, currency_code TEXT, currency_rate TEXT,
  area TEXT, country TEXT, agent TEXT, term TEXT,
  bef_tax_amt REAL, tax_amt REAL, total_amt REAL, one_cent_adj REAL, five_cent_adj REAL,
  is_one_cent INTEGER, is_five_cent INTEGER, trans_no TEXT, trans_type INTEGER, trans_status INTEGER,
  trans_item_count INTEGER, is_cancelled INTEGER, is_tax_inclusive INTEGER, is_confirm INTEGER,
  created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, sent_at TEXT, app_version TEXT,
  print_count INTEGER, project TEXT, latitude TEXT, longitude TEXT,
  address1 TEXT, address2 TEXT, address3 TEXT, address4 TEXT, phone TEXT, fax TEXT, email TEXT, attention TEXT,
  branch_type TEXT, branch_name TEXT,
  d_address1 TEXT, d_address2 TEXT, d_address3 TEXT, d_address4 TEXT, d_phone TEXT, d_fax TEXT, d_email TEXT, d_attention TEXT,
  credit_limit_ctrl INTEGER, overdue_ctrl INTEGER,
  remark1 TEXT, remark2 TEXT, remark3 TEXT, remark4 TEXT, remark5 TEXT,
  user_type INTEGER, sync_count INTEGER
);

CREATE TABLE temp_sales_do_history_dtl (
  id INTEGER, trans_id INTEGER, stock_id INTEGER, stock_code TEXT,
  description TEXT, description2 TEXT, description3 TEXT, uom TEXT, rate REAL, unit_price REAL, quantity REAL,
  disc_pattern TEXT, disc_total_amt REAL, sub_total REAL, tax_amt REAL, tax_inc_amt REAL,
  tax_code TEXT, tax_rate TEXT, is_tax_inclusive INTEGER, project TEXT, location TEXT, seq INTEGER,
  delivery_date TEXT, printable INTEGER, barcode TEXT, type INTEGER, img_path TEXT,
  remark_dtl1 TEXT, remark_dtl2 TEXT, remark_dtl3 TEXT, remark_dtl4 TEXT, remark_dtl5 TEXT,
  remark_dtl6 TEXT, remark_dtl7 TEXT, remark_dtl8 TEXT, remark_dtl9 TEXT, remark_dtl10 TEXT,
  sync_count INTEGER, trans_no TEXT, company_id INTEGER
);

CREATE TABLE sales_do_history (
  id INTEGER, trans_id INTEGER, company_name TEXT, company_id INTEGER, cust_code TEXT, cust_name TEXT, cust_name2 TEXT,
  cust_tax_code TEXT, cust_tax_rate TEXT, cust_price_tag TEXT, currency_code TEXT, currency_rate TEXT,
  area TEXT, country TEXT, agent TEXT, term TEXT,
  bef_tax_amt REAL, tax_amt REAL, total_amt REAL, one_cent_adj REAL, five_cent_adj REAL,
  is_one_cent INTEGER, is_five_cent INTEGER, trans_no TEXT, trans_type INTEGER, trans_status INTEGER,
  trans_item_count INTEGER, is_cancelled INTEGER, is_tax_inclusive INTEGER, is_confirm INTEGER,
  created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, sent_at TEXT, app_version TEXT,
  print_count INTEGER, project TEXT, latitude TEXT, longitude TEXT,
  address1 TEXT, address2 TEXT, address3 TEXT, address4 TEXT, phone TEXT, fax TEXT, email TEXT, attention TEXT,
  branch_type TEXT, branch_name TEXT,
  d_address1 TEXT, d_address2 TEXT, d_address3 TEXT, d_address4 TEXT, d_phone TEXT, d_fax TEXT, d_email TEXT, d_attention TEXT,
  credit_limit_ctrl INTEGER, overdue_ctrl INTEGER,
  remark1 TEXT, remark2 TEXT, remark3 TEXT, remark4 TEXT, remark5 TEXT,
  user_type INTEGER, sync_count INTEGER
);

CREATE TABLE sales_do_history_dtl (
  id INTEGER, trans_id INTEGER, stock_id INTEGER, stock_code TEXT,
  description TEXT, description2 TEXT, description3 TEXT, uom TEXT, rate REAL, unit_price REAL, quantity REAL,
  disc_pattern TEXT, disc_total_amt REAL, sub_total REAL, tax_amt REAL, tax_inc_amt REAL,
  tax_code TEXT, tax_rate TEXT, is_tax_inclusive INTEGER, project TEXT, location TEXT, seq INTEGER,
  delivery_date TEXT, printable INTEGER, barcode TEXT, type INTEGER, img_path TEXT,
  remark_dtl1 TEXT, remark_dtl2 TEXT, remark_dtl3 TEXT, remark_dtl4 TEXT, remark_dtl5 TEXT,
  remark_dtl6 TEXT, remark_dtl7 TEXT, remark_dtl8 TEXT, remark_dtl9 TEXT, remark_dtl10 TEXT,
  sync_count INTEGER, trans_no TEXT, company_id INTEGER
);

CREATE TABLE sales_cn_history (
  id INTEGER, trans_id INTEGER, company_name TEXT, company_id INTEGER, cust_code TEXT, cust_name TEXT, cust_name2 TEXT,
  cust_tax_code TEXT, cust_tax_rate TEXT, cust_price_tag TEXT, currency_code TEXT, currency_rate TEXT,
  area TEXT, country TEXT, agent TEXT, term TEXT,
  bef_tax_amt REAL, tax_amt REAL, total_amt REAL, one_cent_adj REAL, five_cent_adj REAL,
  is_one_cent INTEGER, is_five_cent INTEGER, trans_no TEXT, trans_type INTEGER, trans_status INTEGER,
  trans_item_count INTEGER, is_cancelled INTEGER, is_tax_inclusive INTEGER, is_confirm INTEGER,
  created_at TEXT, created_by TEXT, updated_at TEXT, updated_by TEXT, sent_at TEXT, app_version TEXT,
  print_count INTEGER, project TEXT, latitude TEXT, longitude TEXT,
  address1 TEXT, address2 TEXT, address3 TEXT, address4 TEXT, phone TEXT, fax TEXT, email TEXT, attention TEXT,
  branch_type TEXT, branch_name TEXT,
  d_address1 TEXT, d_address2 TEXT, d_address3 TEXT, d_address4 TEXT, d_phone TEXT, d_fax TEXT, d_email TEXT, d_attention TEXT,
  credit_limit_ctrl INTEGER, overdue_ctrl INTEGER,
  remark1 TEXT, remark2 TEXT, remark3 TEXT, remark4 TEXT, remark5 TEXT,
  user_type INTEGER, sync_count INTEGER
);

CREATE TABLE sales_cn_history_detail (
  id INTEGER, trans_id INTEGER, stock_id INTEGER, stock_code TEXT,
  description TEXT, description2 TEXT, description3 TEXT, uom TEXT, rate REAL, unit_price REAL, quantity REAL,
  disc_pattern TEXT, disc_total_amt REAL, sub_total REAL, tax_amt REAL, tax_inc_amt REAL,
  tax_code TEXT, tax_rate TEXT, is_tax_inclusive INTEGER, project TEXT, location TEXT, seq INTEGER,
  delivery_date TEXT, printable INTEGER, barcode TEXT, type INTEGER, img_path TEXT,
  remark_dtl1 TEXT, remark_dtl2 TEXT, remark_dtl3 TEXT, remark_dtl4 TEXT, remark_dtl5 TEXT,
  remark_dtl6 TEXT, remark_dtl7 TEXT, remark_dtl8 TEXT, remark_dtl9 TEXT, remark_dtl10 TEXT,
  sync_count INTEGER, trans_no TEXT, company_id INTEGER
);

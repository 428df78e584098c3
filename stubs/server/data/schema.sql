-- Sample city database of the stand-in server: the tables and columns the app reads.
-- Each city file (city<appId>.sql) runs after this one.
PRAGMA user_version = 1;
CREATE TABLE version (sqlite INTEGER, time_update INTEGER);
CREATE TABLE main_menu (id INTEGER PRIMARY KEY AUTOINCREMENT, icon_url TEXT, title TEXT, type TEXT, url TEXT,
  buttons_order INTEGER, button_id INTEGER, updated BOOL);
CREATE TABLE map_list (id INTEGER PRIMARY KEY AUTOINCREMENT, map_id INTEGER, map_name TEXT, map_name_en TEXT,
  map_name_ru TEXT, map_name_de TEXT, map_name_fr TEXT, map_name_es TEXT, map_name_pt TEXT, map_name_it TEXT,
  map_name_ja TEXT, map_name_zh TEXT, map_name_ko TEXT, map_name_zz TEXT, type_id INTEGER, map_icon TEXT);
CREATE TABLE markers (id INTEGER PRIMARY KEY AUTOINCREMENT, icon_url TEXT, name TEXT NOT NULL, latitude FLOAT NOT NULL,
  longitude FLOAT NOT NULL, more_info_url TEXT, description TEXT, favorite BOOL, map_name TEXT, map_id INTEGER,
  recommended BOOL, user_point BOOL, server_id INTEGER, country TEXT, city TEXT, address TEXT, gallery TEXT,
  gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website TEXT, email TEXT, opening_hours TEXT,
  descriptionUrl TEXT, descriptionAuthor INTEGER, ratingPlus INTEGER, ratingMinus INTEGER, lang TEXT);
CREATE TABLE cats (cat_id INTEGER, lang TEXT, server_id INTEGER);
CREATE TABLE catname (cat_id INTEGER, lang TEXT, name TEXT);
CREATE TABLE fousquare (name TEXT, latitude TEXT, longitude TEXT, formattedAddress TEXT, server_id TEXT,
  ratingPlus TEXT, price INTEGER, phone TEXT, site TEXT, menu TEXT);
CREATE TABLE hotels (name TEXT, latitude FLOAT, longitude FLOAT, server_id TEXT, address TEXT);
CREATE TABLE addr_search (latitude FLOAT, longitude FLOAT, msa_address TEXT, msa_search TEXT);
CREATE VIRTUAL TABLE markers_virtual USING fts4(name, latitude, longitude, server_id, tokenize=unicode61);
CREATE VIRTUAL TABLE addr_search_virtual USING fts4(latitude, longitude, msa_address, msa_search, tokenize=unicode61);

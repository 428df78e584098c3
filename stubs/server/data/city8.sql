-- Tallinn (app id 8): the second sample city, so that the region choice has a choice.
INSERT INTO version VALUES (10, 1546300800);
INSERT INTO main_menu (icon_url, title, type, url, buttons_order, button_id, updated) VALUES ('', 'Sights', 'map', '', 1, 201, 0);
INSERT INTO map_list (map_id, map_name, map_name_en, map_name_ru, map_name_de, map_name_zz, type_id, map_icon) VALUES
  (201, 'Sights', 'Sights', 'Достопримечательности', 'Sehenswürdigkeiten', 'Sights', 4, ''),
  (202, 'Towers', 'Towers', 'Башни', 'Türme', 'Towers', 2, '');
INSERT INTO markers (icon_url, name, latitude, longitude, more_info_url, description, favorite, map_name, map_id,
  recommended, user_point, server_id, country, city, address, gallery, gallery_author, author, updated, tel_ext,
  website, email, opening_hours, descriptionUrl, descriptionAuthor, ratingPlus, ratingMinus, lang) VALUES
  ('', 'Town Hall Square', 59.4372, 24.7453, '', 'The heart of the old town.', 0, 'Sights', 201, 1, 0, 8001, 'Estonia', 'Tallinn', 'Raekoja plats 1', '', '', '', 0, '', '', '', '', '', 0, 60, 1, 'en'),
  ('', 'Toompea Castle', 59.4353, 24.7394, '', 'Castle on the hill, seat of the parliament.', 0, 'Sights', 201, 0, 0, 8002, 'Estonia', 'Tallinn', 'Lossi plats 1a', '', '', '', 0, '', '', '', '10:00-16:00', '', 0, 30, 0, 'en'),
  ('', 'Fat Margaret', 59.4418, 24.7503, '', 'Artillery tower by the sea gate.', 0, 'Towers', 202, 0, 0, 8101, 'Estonia', 'Tallinn', 'Pikk 70', '', '', '', 0, '', '', '', '10:00-18:00', '', 0, 12, 0, 'en');
INSERT INTO markers_virtual (name, latitude, longitude, server_id) SELECT name, latitude, longitude, server_id FROM markers;
INSERT INTO catname VALUES (1, 'en', 'Old town');
INSERT INTO cats VALUES (1, 'en', 8001), (1, 'en', 8002);
INSERT INTO fousquare VALUES ('Olde Hansa', '59.4359', '24.7461', 'Vana turg 1', '4b0587f3f964a520e8a622e3', '9.1', 3, '+372 627 9020', 'http://oldehansa.ee', '');
INSERT INTO hotels VALUES ('Hotel Telegraaf', 59.4380, 24.7466, '301122', 'Vene 9');
INSERT INTO addr_search VALUES
  (59.4372, 24.7453, 'Raekoja plats 1', 'raekojaplats1'),
  (59.4380, 24.7466, 'Vene 9', 'vene9'),
  (59.4418, 24.7503, 'Pikk 70', 'pikk70');
INSERT INTO addr_search_virtual SELECT latitude, longitude, msa_address, lower(msa_address) FROM addr_search;

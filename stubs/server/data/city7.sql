-- Saint Petersburg (app id 7): a few sights, a POI category, restaurants, hotels and addresses.
INSERT INTO version VALUES (10, 1546300800);
INSERT INTO main_menu (icon_url, title, type, url, buttons_order, button_id, updated) VALUES
  ('', 'Sights', 'map', '', 1, 101, 0), ('', 'Museums', 'map', '', 2, 102, 0);
INSERT INTO map_list (map_id, map_name, map_name_en, map_name_ru, map_name_de, map_name_zz, type_id, map_icon) VALUES
  (101, 'Sights', 'Sights', 'Достопримечательности', 'Sehenswürdigkeiten', 'Sights', 4, ''),
  (102, 'Museums', 'Museums', 'Музеи', 'Museen', 'Museums', 2, '');
INSERT INTO markers (icon_url, name, latitude, longitude, more_info_url, description, favorite, map_name, map_id,
  recommended, user_point, server_id, country, city, address, gallery, gallery_author, author, updated, tel_ext,
  website, email, opening_hours, descriptionUrl, descriptionAuthor, ratingPlus, ratingMinus, lang) VALUES
  ('', 'Hermitage Museum', 59.9398, 30.3146, 'http://mt.guideapi.example/moreInfo/7/7001', 'One of the largest art museums in the world.', 0, 'Sights', 101, 1, 0, 7001, 'Russia', 'Saint Petersburg', 'Palace Square 2', '', '', '', 0, '+7 812 710 90 79', 'http://hermitagemuseum.org', '', '10:30-18:00', '', 0, 120, 4, 'en'),
  ('', 'Saint Isaac''s Cathedral', 59.9341, 30.3061, '', 'Cathedral with a gilded dome.', 0, 'Sights', 101, 1, 0, 7002, 'Russia', 'Saint Petersburg', 'Saint Isaac''s Square 4', '', '', '', 0, '', '', '', '10:30-18:00', '', 0, 80, 2, 'en'),
  ('', 'Peter and Paul Fortress', 59.9502, 30.3166, '', 'The original citadel of the city.', 0, 'Sights', 101, 0, 0, 7003, 'Russia', 'Saint Petersburg', 'Petropavlovskaya Krepost 3', '', '', '', 0, '', '', '', '09:00-20:00', '', 0, 95, 3, 'en'),
  ('', 'Эрмитаж', 59.9398, 30.3146, 'http://mt.guideapi.example/moreInfo/7/7001', 'Один из крупнейших художественных музеев мира.', 0, 'Sights', 101, 1, 0, 7001, 'Россия', 'Санкт-Петербург', 'Дворцовая площадь 2', '', '', '', 0, '', '', '', '10:30-18:00', '', 0, 120, 4, 'ru'),
  ('', 'Russian Museum', 59.9386, 30.3322, '', 'Russian art from icons to the avant-garde.', 0, 'Museums', 102, 0, 0, 7101, 'Russia', 'Saint Petersburg', 'Inzhenernaya Street 4', '', '', '', 0, '', '', '', '10:00-18:00', '', 0, 40, 1, 'en');
INSERT INTO markers_virtual (name, latitude, longitude, server_id) SELECT name, latitude, longitude, server_id FROM markers;
INSERT INTO catname VALUES (1, 'en', 'Museums and palaces'), (2, 'en', 'Churches'), (1, 'ru', 'Музеи и дворцы');
INSERT INTO cats VALUES (1, 'en', 7001), (1, 'en', 7003), (2, 'en', 7002), (1, 'ru', 7001);
INSERT INTO fousquare VALUES
  ('Cafe Singer', '59.9357', '30.3258', 'Nevsky Prospekt 28', '4b5a1f2ef964a520a9b128e3', '8.7', 2, '+7 812 571 82 23', 'http://singercafe.ru', ''),
  ('Pelmennaya', '59.9311', '30.3552', 'Nevsky Prospekt 71', '4c0e3a1bc700c9b6e4a1b6a8', '0', 1, '', '', '');
INSERT INTO hotels VALUES
  ('Hotel Astoria', 59.9333, 30.3088, '277083', 'Bolshaya Morskaya Street 39'),
  ('Nevsky Inn', 59.9322, 30.3480, '277090', 'Nevsky Prospekt 90');
INSERT INTO addr_search VALUES
  (59.9357, 30.3258, 'Nevsky Prospekt 28', 'nevsky28'),
  (59.9311, 30.3552, 'Nevsky Prospekt 71', 'nevsky71'),
  (59.9333, 30.3088, 'Bolshaya Morskaya Street 39', 'bolshayamorskaya39'),
  (59.9386, 30.3322, 'Inzhenernaya Street 4', 'inzhenernaya4'),
  (59.9398, 30.3146, 'Palace Square 2', 'palace2');
INSERT INTO addr_search_virtual SELECT latitude, longitude, msa_address, lower(msa_address) FROM addr_search;

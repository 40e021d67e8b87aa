-- The data the content server stand-in keeps for guide 1 (Villanueva), from which it builds the guide
-- package it serves (a SQLite file). Resource rows with a NULL data column get a placeholder PNG.
CREATE TABLE metadata(id TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata VALUES('idGuia','1'),('map','1'),('tipo','1'),
  ('area','<xml><area zmin="14" zmax="16" xmin="-679500" ymin="4869000" xmax="-676500" ymax="4871500"/></xml>'),
  ('zMin','14'),('zMax','18'),('zOrig','15'),('xOrig','-678079'),('yOrig','4870284'),
  ('perfil','0'),('showPerfil','0'),('timestamp','1700000000');
CREATE TABLE languages(id_lang INTEGER, code TEXT, suffix TEXT, localizable_res INTEGER);
INSERT INTO languages VALUES(1,'es','es',0);
CREATE TABLE iconos(id TEXT PRIMARY KEY, image_res INTEGER, offsetX REAL, offsetY REAL, rotate INTEGER, gl INTEGER, height INTEGER);
INSERT INTO iconos VALUES('pin',1,0.5,1.0,0,0,0),('pinpano',1,0.5,0.5,0,1,0);
CREATE TABLE pois(id TEXT PRIMARY KEY, descripES TEXT, infoES TEXT, keys TEXT, showFicha INTEGER, ficha TEXT,
  hidden INTEGER, showGPS INTEGER, showAR INTEGER, showRef INTEGER, miniFlags INTEGER, icono TEXT, icono_gl TEXT,
  icono_gl_selec TEXT, icono_desp TEXT, icono_ref TEXT, icono_ar TEXT, icono_ar_selec TEXT, icono_ficha TEXT,
  icono_brujula TEXT, xp REAL, yp REAL, zp REAL, intervalos TEXT, zoom_min REAL, zoom_max REAL,
  nameES_res INTEGER, autoguideES_res INTEGER, image_ficha_res INTEGER, filterGroups TEXT, grupo INTEGER);
INSERT INTO pois VALUES
  ('iglesia','Iglesia','<b>Iglesia</b>','iglesia templo',1,'iglesia',0,1,1,0,0,'pin','pinpano','pinpano','','','','','pin','',
   -678079,4870284,0,'',0,28,22,0,0,'',1),
  ('mirador','Mirador','<b>Mirador</b>','mirador vistas',1,'mirador',0,1,1,0,0,'pin','pinpano','pinpano','','','','','pin','',
   -677800,4870500,0,'',0,28,0,0,0,'',1);
CREATE TABLE pois_fichas(id TEXT PRIMARY KEY, ficha TEXT, tituloES TEXT, tipoES TEXT, categoriaES TEXT, metadataES TEXT,
  imagenes TEXT, videos TEXT, pano TEXT, audioES_res INTEGER, altura REAL, useLocation INTEGER, latitud REAL,
  longitud REAL, icono TEXT, imageCount INTEGER, panoCount INTEGER);
INSERT INTO pois_fichas VALUES
  ('iglesia','CardScreen','Iglesia','Monumento','Patrimonio','iglesia',
   '<imagenes><img id_imagen="iglesia1" autorES="Ayuntamiento"/><img id_imagen="iglesia2"/></imagenes>','','',0,-9999,0,0,0,'',2,0),
  ('mirador','PanoScreen','Mirador','Vistas','Naturaleza','',
   '','','<panoramicas><pano id="1" pois="iglesia"/><pano id="2"/></panoramicas>',0,-9999,0,0,0,'',0,2);
CREATE TABLE pois_imagenes(id TEXT PRIMARY KEY, image_res INTEGER, tituloES TEXT, descripES TEXT);
INSERT INTO pois_imagenes VALUES('iglesia1',2,'Fachada',''),('iglesia2',3,'Interior','');
CREATE TABLE pois_metadata(id TEXT PRIMARY KEY, head_res INTEGER, html_res INTEGER, emptyHead INTEGER);
INSERT INTO pois_metadata VALUES('iglesia',4,5,0);
-- What the map screen reads: the card icon the minicard shows, the name audio a tap on a POI plays
-- (resource 60), the map services of the guide (modes.services: follow mode with simulated 131072 and
-- real 8192 GPS), a track from the iglesia to the mirador (route, levels and its info points, resources 61,
-- 62 and 63) and a map icon (obj_carto)
UPDATE pois SET icono_ficha = 'pin' WHERE icono_ficha = '';
UPDATE pois SET nameES_res = 60 WHERE id = 'mirador' AND nameES_res = 0;
CREATE TABLE modes(id INTEGER PRIMARY KEY, services INTEGER);
INSERT INTO modes VALUES(1, 139264);
CREATE TABLE sendas(id INTEGER PRIMARY KEY, recorrido_res INTEGER, niveles_res INTEGER, infos_res INTEGER,
  color INTEGER, escalas TEXT);
INSERT INTO sendas VALUES(1,61,62,63,-16776961,'');
CREATE TABLE obj_carto(id INTEGER PRIMARY KEY, icono TEXT, tipo INTEGER, xp REAL, yp REAL, ag REAL,
  intervalos TEXT, zoom_min REAL, zoom_max REAL);
INSERT INTO obj_carto VALUES(1,'pin',1,-678300,4870100,0,'',-1,-1);
CREATE TABLE pano(id_pano INTEGER PRIMARY KEY, tituloES TEXT, descripES TEXT, tipo INTEGER, distance REAL, fov REAL,
  fovMin REAL, fovMax REAL, hAngle REAL, hAngleMin REAL, hAngleMax REAL, vAngle REAL, vAngleMin REAL, vAngleMax REAL,
  offsetN REAL, x REAL, y REAL, xMinRef REAL, yMinRef REAL, xMaxRef REAL, yMaxRef REAL);
INSERT INTO pano VALUES(1,'Mirador','Vista de Villanueva',0,500,1.2,0.5,1.5,0,-3.1416,3.1416,0,-1.5,1.5,0,
  -677800,4870500,-678500,4869800,-677100,4871200),
  (2,'Plaza','Vista de la plaza',1,500,1.2,0.5,1.5,0,-3.1416,3.1416,0,-1.5,1.5,0,
  -677950,4870350,-678500,4869800,-677100,4871200);
CREATE TABLE pano_levels(id_pano INTEGER, level INTEGER, front_res INTEGER, right_res INTEGER, left_res INTEGER,
  back_res INTEGER, top_res INTEGER, bottom_res INTEGER);
INSERT INTO pano_levels VALUES(1,0,10,11,12,13,14,15),(2,0,16,17,18,19,20,21);
CREATE TABLE resources(id_resource INTEGER PRIMARY KEY, type INTEGER, dataSize INTEGER, scale REAL, data BLOB);
INSERT INTO resources VALUES(60,1,0,1.0,
  X'524946462400000057415645666D74201000000001000100401F0000401F0000010008006461746100000000');
INSERT INTO resources VALUES(61,5,0,1.0,CAST('<recorrido v="1"><pt x="-678079" y="4870284" dh="0" d="0"/><pt x="-677950" y="4870420" dh="187" d="187"/><pt x="-677800" y="4870500" dh="357" d="357"/></recorrido>' AS BLOB)),
  (62,5,0,1.0,CAST('<niveles><niv zoom="14" nver="3"><pt i="0"/><pt i="1"/><pt i="2"/></niv></niveles>' AS BLOB)),
  (63,5,0,1.0,CAST('<infos><pt p="iglesia" d="0"/><pt p="mirador" d="357"/></infos>' AS BLOB));
INSERT INTO resources(id_resource, type, dataSize, scale, data) VALUES
  (1,0,0,1.0,NULL),(2,0,0,1.0,NULL),(3,0,0,1.0,NULL),
  (4,5,0,1.0,CAST('<h1>Iglesia</h1>' AS BLOB)),
  (5,5,0,1.0,CAST('<html><body><!--template--><p>Iglesia de Villanueva.</p><a href="showImage://iglesia2">Interior</a></body></html>' AS BLOB)),
  (10,0,0,1.0,NULL),(11,0,0,1.0,NULL),(12,0,0,1.0,NULL),(13,0,0,1.0,NULL),(14,0,0,1.0,NULL),(15,0,0,1.0,NULL),
  (16,0,0,1.0,NULL),(17,0,0,1.0,NULL),(18,0,0,1.0,NULL),(19,0,0,1.0,NULL),(20,0,0,1.0,NULL),(21,0,0,1.0,NULL),
  (22,1,0,1.0,X'524946462400000057415645666D74201000000001000100401F0000401F0000010008006461746100000000');
UPDATE resources SET dataSize = length(data) WHERE data IS NOT NULL;
-- The lists on the map screen: both POIs in the POI list (showRef), one category each from combo 'cat'; mirador
-- also in the Vive list (miniFlags 16); both on the reference map (miniFlags 128, icono_ref); the list's two groups
-- (pois_grupos, by pois.grupo); a links row and the map card (both open the guide-level card 'villanueva': a head
-- and a body page, resources 41 and 42, and one picture, resource 43).
UPDATE pois SET showRef = 1, miniFlags = 128, icono_ref = 'pin', filterGroups = 'cat1'
  WHERE id = 'iglesia';
UPDATE pois SET showRef = 1, miniFlags = 144, icono_ref = 'pin', filterGroups = 'cat2', grupo = 0
  WHERE id = 'mirador';
INSERT INTO metadata VALUES('mapCard','villanueva'),('combo_list','cat'),('combo_vive_list','cat'),
  ('combo_filtered_list','cat');
INSERT INTO pois_fichas VALUES('villanueva','CardScreen','Villanueva','Guía','','villanueva',
  '<imagenes><img id_imagen="villanueva1"/></imagenes>','','',0,-9999,0,0,0,'',1,0);
INSERT INTO pois_imagenes VALUES('villanueva1',43,'Plaza Mayor','');
INSERT INTO pois_metadata VALUES('villanueva',41,42,0);
INSERT INTO resources(id_resource, type, dataSize, scale, data) VALUES
  (41,5,0,1.0,CAST('<h1>Villanueva</h1>' AS BLOB)),
  (42,5,0,1.0,CAST('<html><body><!--template--><p>Historia de Villanueva.</p></body></html>' AS BLOB)),
  (43,0,0,1.0,NULL);
UPDATE resources SET dataSize = length(data) WHERE id_resource IN (41, 42);
CREATE TABLE pois_grupos(id INTEGER PRIMARY KEY, range INTEGER, orden INTEGER, descripES TEXT, keysES TEXT,
  descrip_shortES TEXT, image_res INTEGER);
INSERT INTO pois_grupos VALUES(0,1,0,'Naturaleza ($[count])','','Naturaleza',0),(1,1,1,'Patrimonio ($[count])','','Patrimonio',0);
CREATE TABLE pois_combos(combo_id TEXT, orden INTEGER, id INTEGER, descripES TEXT, keysES TEXT, parent_id TEXT,
  image_res INTEGER);
INSERT INTO pois_combos VALUES('cat',0,0,'Todas','','',0),('cat',1,1,'Patrimonio','monumentos','',0),
  ('cat',2,2,'Naturaleza','paisaje','',0);
CREATE TABLE accesos(id INTEGER PRIMARY KEY, textoES TEXT, ficha TEXT, image_res INTEGER, id_poi TEXT);
INSERT INTO accesos VALUES(1,'Historia de Villanueva','villanueva',0,'');
CREATE TABLE mapRef([default] INTEGER, xmin_ref REAL, ymin_ref REAL, xmax_ref REAL, ymax_ref REAL, routeId INTEGER,
  mapa_ref_res INTEGER);
INSERT INTO mapRef VALUES(1,-679500,4869000,-676500,4871500,0,30);
INSERT INTO resources(id_resource, type, dataSize, scale, data) VALUES(30,0,0,1.0,NULL);
-- A CardScreen2 card reached by its link (showCard://ermita?type=2): a location (altura above -9990), one
-- picture, no head page, a body page with phone, web and card links, and the WAV of resource 22 as its audio.
INSERT INTO pois_fichas VALUES
  ('ermita','CardScreen2','Ermita','Ermita','Patrimonio','ermita',
   '<imagenes><img id_imagen="ermita1"/></imagenes>','','',22,450,1,40.0298709879,-6.0912872954,'',1,0);
INSERT INTO pois_imagenes VALUES('ermita1',3,'Ermita','');
INSERT INTO pois_metadata VALUES('ermita',0,40,1);
INSERT INTO resources(id_resource, type, dataSize, scale, data) VALUES
  (40,5,0,1.0,CAST('<html><body><!--template--><p>Ermita.</p><a href="tel:+34927000000">Llamar</a> <a href="https://www.villanueva.es/">Web</a> <a href="showCard://iglesia">Iglesia</a></body></html>' AS BLOB));
UPDATE resources SET dataSize = length(data) WHERE id_resource = 40;

-- News database bundled for offline use (type 4, asset initDatosActualidad.db): background items, their
-- pictures are assets/initdatosactualidad_res/f_<id_fondo>. Version 1: the banner columns url, info, btn
-- and style. Item 2 carries a link banner; item 3's window has ended, so it is not shown.
CREATE TABLE metadata(id TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata VALUES('version','1'),('timestamp','1700000000'),('languages','es-ES');
CREATE TABLE Fondo(id_fondo INTEGER PRIMARY KEY, inicio REAL, fin REAL, isGMT INTEGER, textES TEXT, catES TEXT,
  prioridad INTEGER, urlES TEXT, infoES TEXT, btnES TEXT, style INTEGER);
INSERT INTO Fondo VALUES(1, 0, 4102444800, 1, '<b>Bienvenido a Villanueva</b>', 'Villanueva', 0, '', '', '', 0);
INSERT INTO Fondo VALUES(2, 0, 4102444800, 1, '<b>La plaza mayor</b>', 'Villanueva', 0,
  'https://www.example.com/villanueva/plaza', 'Horarios y visitas guiadas', 'Ver', 529);
INSERT INTO Fondo VALUES(3, 0, 1700000000, 1, '<b>Fiestas de 2023</b>', 'Villanueva', 0, '', '', '', 0);

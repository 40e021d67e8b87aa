-- News database bundled for offline use (type 4, asset initDatosActualidad.db): one background
-- item, its picture is assets/initdatosactualidad_res/f_1.
CREATE TABLE metadata(id TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata VALUES('version','0'),('timestamp','1700000000'),('languages','es-ES');
CREATE TABLE Fondo(id_fondo INTEGER PRIMARY KEY, inicio REAL, fin REAL, isGMT INTEGER, textES TEXT, catES TEXT,
  prioridad INTEGER);
INSERT INTO Fondo VALUES(1, 0, 4102444800, 1, '<b>Bienvenido a Villanueva</b>', 'Villanueva', 0);

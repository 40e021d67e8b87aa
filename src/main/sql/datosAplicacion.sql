-- App database (DatabaseManager type 0, asset datosAplicacion.db): install, user, installed guides,
-- download queue. Empty but for the guest user; no subscription and no purchase.
CREATE TABLE metadata(id TEXT PRIMARY KEY, value TEXT);
-- version = plist dataVersion: the schema below already has every column of upgradeDatabase
INSERT INTO metadata VALUES('idInstall','0'),('appVersion','1.0'),('idUser','0'),('version','7');
CREATE TABLE users(idUser INTEGER PRIMARY KEY, login TEXT, pass TEXT DEFAULT '', lastLogin REAL DEFAULT 0,
  suscription TEXT DEFAULT '', purchases TEXT DEFAULT '');
-- the guest (plist invitadoLogin default); downloads need a user row
INSERT INTO users(idUser, login) VALUES(0, 'invitado');
CREATE TABLE favorites(id_guia INTEGER, id_user INTEGER, PRIMARY KEY(id_guia, id_user));
CREATE TABLE guias(id_guia INTEGER PRIMARY KEY, zMin TEXT, zMax TEXT, zOrig TEXT, xOrig TEXT, yOrig TEXT, tipo TEXT,
  area TEXT, map INTEGER, timeStamp REAL, dataVersion INTEGER, defaultPerfil BOOL, showPerfil BOOL, added BOOL,
  removable BOOL, retainedTiles BOOL, base TEXT, lastAccess REAL, removed BOOL DEFAULT 0, card TEXT DEFAULT '',
  openType INTEGER DEFAULT 0, cardType INTEGER DEFAULT 0, deferred BOOL DEFAULT 0);
CREATE TABLE download(id INTEGER PRIMARY KEY AUTOINCREMENT, idUser INTEGER, idItem INTEGER, type INTEGER,
  priority INTEGER, created REAL, fromVersion INTEGER, toVersion INTEGER, codDownload TEXT DEFAULT '',
  size INTEGER DEFAULT 0, extraSize INTEGER DEFAULT 0, purchasesSize INTEGER DEFAULT 0, purchases TEXT DEFAULT '',
  pendingPurchases TEXT DEFAULT '', downloadedData BOOL DEFAULT 0, downloadedExtra BOOL DEFAULT 0,
  downloadedPurchases BOOL DEFAULT 1, retainedExtra BOOL DEFAULT 0, canceled BOOL DEFAULT 0,
  connection INTEGER DEFAULT 0, programId TEXT, areaId TEXT, routeData INTEGER DEFAULT 0, action TEXT DEFAULT '');
CREATE TABLE packages(id_guia INTEGER NOT NULL, id_package TEXT NOT NULL, size INTEGER NOT NULL,
  downloaded BOOL NOT NULL, PRIMARY KEY(id_guia, id_package));

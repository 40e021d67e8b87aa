-- Project database (type 1, asset datosProyectos.db): one program -> one area -> one guide (id 1,
-- map 1 in its package), Spanish. Replaced or merged by the server's project data.
CREATE TABLE metadata(id TEXT PRIMARY KEY, value TEXT);
-- a timestamp > 0: the bundled data counts as a version
INSERT INTO metadata VALUES('timestamp','1700000000');
CREATE TABLE Languages_v2(code TEXT, onlyUI INTEGER);
INSERT INTO Languages_v2 VALUES('es', 0);
CREATE TABLE Program(id_program INTEGER PRIMARY KEY, id_parent INTEGER, orden INTEGER, textES TEXT, textShortES TEXT,
  titleES TEXT, class TEXT, classHead TEXT, color INTEGER, textColor INTEGER, inLinks INTEGER, icon_res INTEGER,
  back_res INTEGER, backOn_res INTEGER);
INSERT INTO Program VALUES(1, 0, 1, 'Villanueva', 'Villanueva', 'Villanueva', '', '', 0, 0, 1, 0, 0, 0);
CREATE TABLE Program_Area(id_program INTEGER, id_area INTEGER, orden INTEGER);
INSERT INTO Program_Area VALUES(1, 1, 1);
CREATE TABLE Area(id_area INTEGER PRIMARY KEY, codArea TEXT, textES TEXT, textShortES TEXT, titleES TEXT,
  esconderSiCaduca INTEGER, icnES_res INTEGER, btnES_res INTEGER);
INSERT INTO Area VALUES(1, 'villanueva', 'Villanueva', 'Villanueva', 'Villanueva', 0, 0, 0);
CREATE TABLE Area_Senda(id_area INTEGER, id_senda INTEGER, orden INTEGER);
INSERT INTO Area_Senda VALUES(1, 1, 1);
CREATE TABLE Senda(id_senda INTEGER PRIMARY KEY, textES TEXT, titleES TEXT, areaTextES TEXT, descripES TEXT,
  id_areaText INTEGER, defaultProgram INTEGER, flags INTEGER, valoracion REAL, dificultad INTEGER, recorridoKm REAL,
  recorridoMin INTEGER, pendiente REAL, cotaMinima REAL, cotaMaxima REAL, id_header INTEGER, pois_count INTEGER,
  text_count INTEGER, audio_count INTEGER, image_count INTEGER, pano_count INTEGER, status INTEGER,
  extraData INTEGER, extraDataType INTEGER, esconderSiCaduca INTEGER, dataVersion INTEGER, compatibleVersion INTEGER,
  hasPreview INTEGER, preview TEXT, classThumb TEXT, imagen_res INTEGER);
-- extraData = 1, extraDataType = 0: the guide can be downloaded once a subscription covers it
INSERT INTO Senda VALUES(1, 'Villanueva', 'Villanueva', 'Villanueva', '', 0, 1, 0, 4, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0,
  0, 1, 0, 0, 1, 1, 0, '', '', 101);
-- queried without an existence check (SendaItem detail, preview and images): present, empty
CREATE TABLE HeaderSenda(id_header INTEGER PRIMARY KEY, orden INTEGER);
CREATE TABLE Senda_Preview(id_senda INTEGER PRIMARY KEY, showPerfil INTEGER, perfil_res INTEGER, audioES_res INTEGER,
  descripES_res INTEGER);
CREATE TABLE Senda_Images(id_image INTEGER PRIMARY KEY, id_senda INTEGER, orden INTEGER, zoom REAL, image_res INTEGER);
CREATE TABLE links(id_link INTEGER PRIMARY KEY, groupId TEXT, orden INTEGER, textES TEXT, imageES_res INTEGER, action TEXT);
INSERT INTO links VALUES(1, 'menu', 1, 'Oficina de turismo', 102, 'tel:925000000'),
  (2, 'menu', 2, 'Ayuntamiento', 103, 'https://www.example.org/'),
  (3, 'inicio', 1, 'Fiestas', 104, 'tel:925000001'), (4, 'inicio', 2, 'Museo', 105, 'https://museo.example.org/');
CREATE TABLE resources_ext(id_resource INTEGER PRIMARY KEY NOT NULL, type INTEGER, dataSize INTEGER, scale REAL,
  downloadable BOOL, external BOOL, data BLOB);
-- placeholder pictures (8x8 PNG, one colour each): the guide's thumbnail (green) and the links' pictures
INSERT INTO resources_ext(id_resource, type, dataSize, scale, downloadable, external, data) VALUES
  (101, 0, 74, 1.0, 0, 0, X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC000000114944415478DA63D0AB35C28A1886960400960337418AFDEB7C0000000049454E44AE426082'),
  (102, 0, 74, 1.0, 0, 0, X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC000000114944415478DA63104D3D8015310C2D090081CA4E81BAAFB1C70000000049454E44AE426082'),
  (103, 0, 74, 1.0, 0, 0, X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC000000114944415478DA63789FC38015310C2D0900218656C1A1070E970000000049454E44AE426082'),
  (104, 0, 74, 1.0, 0, 0, X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC000000114944415478DA63C8929E8515310C2D0900FD5D47C1A38ACDFF0000000049454E44AE426082'),
  (105, 0, 73, 1.0, 0, 0, X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC000000104944415478DA636068EEC78E86960400A08E4481BA44D8200000000049454E44AE426082');

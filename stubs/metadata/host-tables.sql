-- Stand-in for the host platform: the host's own metadata tables that the project's SQL reads
-- (the tables of entities, e.g. t_meta_bizapp of bos_devportal_bizapp, are made from their metadata).
CREATE TABLE IF NOT EXISTS t_meta_formdesign (fid VARCHAR(100) PRIMARY KEY, fnumber VARCHAR(200) DEFAULT ' ',
    fversion VARCHAR(100) DEFAULT ' ', fparentid VARCHAR(100) DEFAULT ' ', fentityid VARCHAR(100) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_meta_menuruntime (fid VARCHAR(100) PRIMARY KEY, fappid VARCHAR(100) DEFAULT ' ',
    fformid VARCHAR(200) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_meta_entitydesign (fid VARCHAR(100) PRIMARY KEY, fbizappid VARCHAR(100) DEFAULT ' ');

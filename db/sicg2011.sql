-- Base de datos y tablas que carga FennoRen.
CREATE DATABASE IF NOT EXISTS sicg2011;
USE sicg2011;

CREATE TABLE IF NOT EXISTS compro (
    comprob VARCHAR(20) NOT NULL,
    comadi  VARCHAR(20) NOT NULL,
    tipdoc  VARCHAR(20),
    fecha   DATE,
    glosa1  VARCHAR(255),
    glosa2  VARCHAR(255),
    glosa3  VARCHAR(255),
    glosa4  VARCHAR(255),
    totdeb  DECIMAL(15,2),
    tothab  DECIMAL(15,2),
    estado  VARCHAR(20),
    PRIMARY KEY (comprob, comadi)
);

CREATE TABLE IF NOT EXISTS diario (
    comprob VARCHAR(20) NOT NULL,
    comadi  VARCHAR(20) NOT NULL,
    item    INT NOT NULL,
    orden   VARCHAR(20),
    fecemi  DATE,
    cuenta  VARCHAR(30),
    tipo    VARCHAR(20),
    monto   DECIMAL(15,2),
    coddep  VARCHAR(20),
    estado  VARCHAR(20),
    PRIMARY KEY (comprob, comadi, item)
);

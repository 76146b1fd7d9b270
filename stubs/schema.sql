-- The local database that the app downloads (GET database) and DatabaseHelper reads. Text columns
-- are NOT NULL DEFAULT '', since the app's cursor reads feed non-null Kotlin strings. The tests build
-- their local databases from this file too.
CREATE TABLE version (
    servicio INTEGER NOT NULL DEFAULT 0,
    app TEXT NOT NULL DEFAULT ''
);
CREATE TABLE empleados (
    id INTEGER PRIMARY KEY,
    codigo TEXT NOT NULL DEFAULT '',
    asoc_tipo INTEGER NOT NULL DEFAULT 0,
    nro_documento TEXT NOT NULL DEFAULT '',
    nombre TEXT NOT NULL DEFAULT '',
    apaterno TEXT NOT NULL DEFAULT '',
    amaterno TEXT NOT NULL DEFAULT '',
    identidad_documento TEXT NOT NULL DEFAULT '',
    area TEXT NOT NULL DEFAULT '',
    categoria TEXT NOT NULL DEFAULT '',
    cargo TEXT NOT NULL DEFAULT '',
    turno_id INTEGER NOT NULL DEFAULT 0,
    turno TEXT NOT NULL DEFAULT '',
    guardia TEXT NOT NULL DEFAULT '',
    hospedaje_id INTEGER NOT NULL DEFAULT 0,
    hospedaje_text TEXT NOT NULL DEFAULT ''
);
CREATE TABLE baneos (
    id INTEGER PRIMARY KEY,
    empleado_id INTEGER NOT NULL DEFAULT 0,
    fecha_inicio TEXT NOT NULL DEFAULT '',
    fecha_fin TEXT NOT NULL DEFAULT '',
    observaciones TEXT NOT NULL DEFAULT ''
);
CREATE TABLE programaciones (
    id INTEGER PRIMARY KEY,
    empleado_id INTEGER NOT NULL DEFAULT 0,
    fecha_inicio TEXT NOT NULL DEFAULT '',
    fecha_fin TEXT NOT NULL DEFAULT '',
    servicios TEXT NOT NULL DEFAULT ''
);
CREATE TABLE programacion_turnos (
    id INTEGER PRIMARY KEY,
    turno_id INTEGER NOT NULL DEFAULT 0,
    empleado_programacion_id INTEGER NOT NULL DEFAULT 0,
    fecha_inicio TEXT NOT NULL DEFAULT '',
    fecha_fin TEXT NOT NULL DEFAULT ''
);
CREATE TABLE horarios (
    id INTEGER PRIMARY KEY,
    servicio_tipo_id INTEGER NOT NULL DEFAULT 0,
    turno_id INTEGER NOT NULL DEFAULT 0,
    nombre TEXT NOT NULL DEFAULT '',
    abreviatura TEXT NOT NULL DEFAULT '',
    hora_inicio TEXT NOT NULL DEFAULT '',
    hora_fin TEXT NOT NULL DEFAULT ''
);
CREATE TABLE marcaciones (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    empleado_id INTEGER NOT NULL DEFAULT 0,
    empleado_nombre TEXT NOT NULL DEFAULT '',
    empleado_programacion_id INTEGER NOT NULL DEFAULT 0,
    asoc_tipo INTEGER NOT NULL DEFAULT 0,
    servicio_tipo_id INTEGER NOT NULL DEFAULT 0,
    proveedor_id INTEGER NOT NULL DEFAULT 0,
    sede_id INTEGER NOT NULL DEFAULT 0,
    fecha TEXT NOT NULL DEFAULT '',
    valor_referencial REAL NOT NULL DEFAULT 0,
    horario_id INTEGER NOT NULL DEFAULT 0,
    observaciones TEXT NOT NULL DEFAULT '',
    imagen_referencial TEXT NOT NULL DEFAULT '',
    user_id INTEGER NOT NULL DEFAULT 0,
    user_siglas TEXT NOT NULL DEFAULT '',
    estado INTEGER NOT NULL DEFAULT 0,
    sync INTEGER NOT NULL DEFAULT 0
);

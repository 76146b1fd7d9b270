#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had here: a small working replacement of its API.

    python3 stubs/server.py [port]        (default 8000; paths under /api/, as RetrofitHelper expects)

POST api/login, POST api/marcaciones, POST api/marcaciones/imagenes and GET api/database, as
ApiService declares them. Its data lives in stubs/data.sqlite, made at first start from
stubs/seed.json (delete the file to seed again, with dates from that day); the database it sends
is built from stubs/schema.sql. Standard library only.
"""
import datetime
import email.parser
import email.policy
import json
import os
import secrets
import sqlite3
import sys
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data.sqlite")
SCHEMA = os.path.join(HERE, "schema.sql")
TABLES = ["empleados", "baneos", "programaciones", "programacion_turnos", "horarios"]
USER_FIELDS = ["id", "userTipoId", "nombre", "identidadTipo", "numeroDocumento", "apodo", "rolApp",
               "orgId", "orgServicioId", "orgServicioNombre", "orgNombre", "sedeId", "sedeNombre", "email"]
lock = threading.Lock()


def connect():
    db = sqlite3.connect(DATA)
    db.row_factory = sqlite3.Row
    return db


def seed():
    """Creates the server's data: the app's tables, users with their tokens, the settings."""
    with open(os.path.join(HERE, "seed.json"), encoding="utf-8") as f:
        data = json.load(f)
    today = datetime.date.today()
    db = connect()
    with open(SCHEMA, encoding="utf-8") as f:
        db.executescript(f.read())
    db.executescript("""
        ALTER TABLE marcaciones ADD COLUMN imagen BLOB;
        CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT NOT NULL);
        CREATE TABLE users (id INTEGER PRIMARY KEY, userTipoId INTEGER DEFAULT 0, nombre TEXT DEFAULT '',
            identidadTipo TEXT DEFAULT '', numeroDocumento TEXT DEFAULT '', apodo TEXT DEFAULT '',
            rolApp TEXT DEFAULT '', orgId INTEGER DEFAULT 0, orgServicioId INTEGER DEFAULT 0,
            orgServicioNombre TEXT DEFAULT '', orgNombre TEXT DEFAULT '', sedeId INTEGER DEFAULT 0,
            sedeNombre TEXT DEFAULT '', email TEXT UNIQUE, password TEXT NOT NULL, token TEXT);
    """)
    db.execute("INSERT INTO settings VALUES ('app_version', ?)", (data["app_version"],))
    for table in TABLES + ["users"]:
        for row in data[table]:
            row = {k: (today + datetime.timedelta(days=v)).strftime("%Y-%m-%d 00:00:00")
                   if k.startswith("fecha_") else v for k, v in row.items()}
            names = ", ".join(row)
            marks = ", ".join("?" * len(row))
            db.execute(f"INSERT INTO {table} ({names}) VALUES ({marks})", list(row.values()))
    db.commit()
    db.close()


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, content_type="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def user(self, db):
        """The user whose token the Authorization header carries, or None."""
        auth = self.headers.get("Authorization") or ""
        token = auth[len("Bearer "):] if auth.startswith("Bearer ") else ""
        if not token:
            return None
        return db.execute("SELECT * FROM users WHERE token = ?", (token,)).fetchone()

    def do_POST(self):
        with lock:
            db = connect()
            try:
                if self.path == "/api/login":
                    self.login(db)
                elif self.path in ("/api/marcaciones", "/api/marcaciones/imagenes"):
                    if self.user(db) is None:
                        self.send(401, {"message": "No autenticado"})
                    elif self.path == "/api/marcaciones":
                        self.store(db, json.loads(self.body() or b"{}").get("marcaciones", []), {})
                    else:
                        self.store_multipart(db)
                else:
                    self.send(404, {"message": "No encontrado"})
            finally:
                db.close()

    def do_GET(self):
        with lock:
            db = connect()
            try:
                if self.path != "/api/database":
                    self.send(404, {"message": "No encontrado"})
                    return
                user = self.user(db)
                if user is None:
                    self.send(401, {"message": "No autenticado"})
                    return
                self.send(200, build_database(db, user), "application/x-sqlite3")
            finally:
                db.close()

    def login(self, db):
        request = json.loads(self.body() or b"{}")
        email_, password = request.get("email") or "", request.get("password") or ""
        if not email_ or not password:
            self.send(422, {"message": "El correo y la contraseña son obligatorios"})
            return
        user = db.execute("SELECT * FROM users WHERE email = ? AND password = ?", (email_, password)).fetchone()
        if user is None:
            self.send(401, {"message": "Credenciales incorrectas"})
            return
        token = secrets.token_hex(20)
        db.execute("UPDATE users SET token = ? WHERE id = ?", (token, user["id"]))
        db.commit()
        answer = {name: user[name] for name in USER_FIELDS}
        answer.update(token=token, tokenType="Bearer", appVersion=app_version(db))
        self.send(200, answer)

    def store_multipart(self, db):
        head = f"Content-Type: {self.headers.get('Content-Type')}\r\n\r\n".encode()
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + self.body())
        marcaciones, imagenes = [], {}
        for part in message.iter_parts():
            name = part.get_param("name", header="content-disposition")
            if name == "marcaciones":
                marcaciones = json.loads(part.get_payload(decode=True))
            elif name == "imagenes[]":
                imagenes[part.get_filename()] = part.get_payload(decode=True)
        self.store(db, marcaciones, imagenes)

    def store(self, db, marcaciones, imagenes):
        """Keeps each uploaded record (the server gives it its own id) and the photo named as its
        imagen_referencial ends."""
        columns = [c["name"] for c in db.execute("PRAGMA table_info(marcaciones)")
                   if c["name"] not in ("id", "sync", "imagen")]
        for marcacion in marcaciones:
            path = marcacion.get("imagen_referencial") or ""
            imagen = next((data for name, data in imagenes.items() if name and path.endswith(name)), None)
            values = [marcacion.get(c, 0 if c != "imagen_referencial" else "") for c in columns]
            db.execute(f"INSERT INTO marcaciones ({', '.join(columns)}, sync, imagen) "
                       f"VALUES ({', '.join('?' * len(columns))}, 1, ?)", values + [imagen])
        db.commit()
        self.send(200, {"message": "Marcaciones registradas", "registradas": len(marcaciones)})


def app_version(db):
    return db.execute("SELECT value FROM settings WHERE name = 'app_version'").fetchone()[0]


def build_database(db, user):
    """The bytes of a new SQLite file with the app's tables, for this user's service (its records only)."""
    fd, path = tempfile.mkstemp(suffix=".sqlite")
    os.close(fd)
    try:
        out = sqlite3.connect(path)
        with open(SCHEMA, encoding="utf-8") as f:
            out.executescript(f.read())
        out.execute("INSERT INTO version (servicio, app) VALUES (?, ?)", (user["orgServicioId"], app_version(db)))
        for table in TABLES + ["marcaciones"]:
            columns = [c[1] for c in out.execute(f"PRAGMA table_info({table})")]
            where, args = (" WHERE servicio_tipo_id = ?", (user["orgServicioId"],)) if table == "marcaciones" else ("", ())
            for row in db.execute(f"SELECT {', '.join(columns)} FROM {table}{where}", args):
                out.execute(f"INSERT INTO {table} ({', '.join(columns)}) VALUES ({', '.join('?' * len(columns))})",
                            tuple(row))
        out.commit()
        out.close()
        with open(path, "rb") as f:
            return f.read()
    finally:
        os.remove(path)


if __name__ == "__main__":
    if not os.path.exists(DATA):
        seed()
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    print(f"HCAyllu backend stand-in on http://localhost:{port}/api/", flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()

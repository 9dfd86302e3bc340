#!/usr/bin/env python3
"""Stand-in for the TV app's backend, for local runs: a small working replacement of the calls that
the app makes, on Python's standard library alone.

    python3 stubs/server.py 8765     # serves http://127.0.0.1:8765/public/

Companies, users, screens and the newest app version come from data.json beside this file, read
afresh on each request, so editing it (a refresh requested on a screen, a screen turned inactive, a
newer version) is seen by the app. Sessions and which device holds which screen live in memory.
"""
import html
import json
import secrets
import sys
from http import cookies
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

HERE = Path(__file__).resolve().parent
PREFIX = "/public/"
SESSION_COOKIE = "qm_session"
sessions = {}  # session token -> user id
holders = {}  # screen id -> device id


def free(device):
    """Releases every screen that the device holds."""
    for screen_id in [k for k, v in holders.items() if v == device]:
        del holders[screen_id]


def load():
    return json.loads((HERE / "data.json").read_text(encoding="utf-8"))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlparse(self.path)
        if not url.path.startswith(PREFIX):
            return self.reply(404, {"ok": False, "error": "Ruta desconocida."})
        path = url.path[len(PREFIX):]
        data = load()
        if path.startswith("files/") and method == "GET":
            return self.send_file(path)
        if (method, path) == ("POST", "api/auth/login"):
            return self.login(data)
        user = self.user(data)
        if user is None:
            return self.reply(401, {"ok": False, "error": "Sesión no válida o expirada."})
        routes = {
            ("GET", "api/tv/pantallas"): self.screens,
            ("POST", "api/tv/seleccionar"): self.select,
            ("POST", "api/tv/liberar"): self.release,
            ("POST", "api/tv/ping"): self.ping,
            ("GET", "api/tv/version"): self.version,
            ("GET", "player"): lambda data, user: self.player(data, user, parse_qs(url.query)),
        }
        handler = routes.get((method, path))
        if handler is None:
            return self.reply(404, {"ok": False, "error": "Ruta desconocida."})
        handler(data, user)

    # --- helpers -------------------------------------------------------------------------------

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return {}

    def reply(self, status, payload, headers=()):
        raw = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_raw(status, "application/json; charset=utf-8", raw, headers)

    def send_raw(self, status, content_type, raw, headers=()):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(raw)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(raw)

    def send_file(self, path):
        file = (HERE / path).resolve()
        if file.parent != HERE / "files" or not file.is_file():
            return self.reply(404, {"ok": False, "error": "Archivo no encontrado."})
        types = {".png": "image/png", ".apk": "application/vnd.android.package-archive"}
        self.send_raw(200, types.get(file.suffix, "application/octet-stream"), file.read_bytes())

    def user(self, data):
        jar = cookies.SimpleCookie(self.headers.get("Cookie", ""))
        token = jar[SESSION_COOKIE].value if SESSION_COOKIE in jar else None
        return next((u for u in data["usuarios"] if u["id"] == sessions.get(token)), None)

    def base_url(self):
        return "http://%s%s" % (self.headers.get("Host", "127.0.0.1"), PREFIX)

    def visible(self, data, user):
        return [s for s in data["pantallas"] if user["es_administrador"] or s["empresa_id"] == user["empresa_id"]]

    def find_screen(self, data, user, screen_id):
        return next((s for s in self.visible(data, user) if s["id"] == screen_id), None)

    def state(self, screen):
        keys = ("id", "nombre", "esta_activa", "actualizado_en", "actualizacion_solicitada_en")
        return {key: screen.get(key) for key in keys}

    # --- calls ---------------------------------------------------------------------------------

    def login(self, data):
        body = self.body()
        email, password = str(body.get("email") or "").strip(), str(body.get("clave") or "")
        if not email or not password:
            return self.reply(400, {"ok": False, "error": "Faltan el correo o la contraseña."})
        user = next((u for u in data["usuarios"] if u["email"].lower() == email.lower()), None)
        if user is None or not secrets.compare_digest(user["clave"], password):
            return self.reply(401, {"ok": False, "error": "Credenciales incorrectas."})
        token = secrets.token_hex(16)
        sessions[token] = user["id"]
        company = next((c for c in data["empresas"] if c["id"] == user["empresa_id"]), None)
        usuario = {key: user[key] for key in ("id", "empresa_id", "nombre", "email", "rol_nombre", "es_administrador")}
        usuario["empresa_nombre"] = company["nombre"] if company else None
        self.reply(200, {"ok": True, "usuario": usuario, "tiempo_inactividad_segundos": 1800},
                   [("Set-Cookie", "%s=%s; Path=/; HttpOnly" % (SESSION_COOKIE, token))])

    def screens(self, data, user):
        companies = {c["id"]: c for c in data["empresas"]}
        result = []
        for screen in self.visible(data, user):
            company = companies.get(screen["empresa_id"], {})
            item = dict(self.state(screen), empresa_id=screen["empresa_id"], orientacion=screen["orientacion"])
            item.update(empresa_nombre=company.get("nombre"), empresa_logo_url=company.get("logo"),
                        fondo_tipo=screen.get("fondo_tipo"), fondo_color=screen.get("fondo_color"),
                        preview_url=screen.get("preview"), en_uso=screen["id"] in holders,
                        dispositivo_en_uso=holders.get(screen["id"]))
            result.append(item)
        self.reply(200, {"ok": True, "pantallas": result})

    def select(self, data, user):
        body = self.body()
        screen, device = self.find_screen(data, user, body.get("pantalla_id")), body.get("dispositivo_id")
        if screen is None or not device:
            return self.reply(404, {"ok": False, "error": "La pantalla no existe."})
        if not screen["esta_activa"]:
            return self.reply(400, {"ok": False, "error": "La pantalla está inactiva."})
        free(device)
        holders[screen["id"]] = device
        self.reply(200, {"ok": True, "pantalla": self.state(screen)})

    def release(self, data, user):
        device = self.body().get("dispositivo_id")
        free(device)
        self.reply(200, {"ok": True})

    def ping(self, data, user):
        body = self.body()
        screen = self.find_screen(data, user, body.get("pantalla_id"))
        if screen is None or not screen["esta_activa"]:
            return self.reply(200, {"ok": False, "pantalla": None, "error": "La pantalla no está disponible."})
        if holders.get(screen["id"]) != body.get("dispositivo_id"):
            return self.reply(200, {"ok": False, "pantalla": self.state(screen),
                                    "error": "La pantalla se abrió en otro dispositivo."})
        self.reply(200, {"ok": True, "pantalla": self.state(screen)})

    def version(self, data, user):
        version = data["version"]
        self.reply(200, {"ok": True, "version_name": version["version_name"],
                         "version_code": version["version_code"], "url": self.base_url() + version["archivo"]})

    def player(self, data, user, query):
        screen_id = int((query.get("pantalla_id") or ["0"])[0] or 0)
        screen = self.find_screen(data, user, screen_id)
        name = screen["nombre"] if screen else "Pantalla desconocida"
        page = "<!doctype html><html><head><meta charset='utf-8'><title>%s</title></head>" \
               "<body><h1>%s</h1></body></html>" % (html.escape(name), html.escape(name))
        self.send_raw(200 if screen else 404, "text/html; charset=utf-8", page.encode("utf-8"))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print("Backend stand-in on http://127.0.0.1:%d%s" % (port, PREFIX), flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

"""Stand-in for the game's own server.

The game's server is not part of this repository and is not rebuilt. This plain stand-in lets the
app's own code run on this machine: it keeps all state in memory (lost when it stops), tells
accounts apart by a session cookie, and answers each request from what was sent and stored before.

    python3 stubs/server.py --port P --cert CERT --key KEY [--version V]

Feature modules: every stubs/routes_*.py is imported (sorted) at start and its register(app) called.

App API (for routes_*.py; `import server` gives this module, even when it runs as the script):
  app.route(method, regex, signed_in=False)  decorator; regex full-matches the path; with
                          signed_in=True a request without a valid session gets 401 before the handler
  handler(req)            req.method, .path, .query (dict, first values), .headers, .body (JSON value,
                          form dict, or None when empty), .raw (bytes), .account (account dict of the
                          session cookie, or None), .match (re.Match), .app
  returns                 (status, dict_or_list)                      sent as JSON (UTF-8)
                          (status, html_str, "text/html; charset=utf-8")
                          (status, bytes, content_type)
                          optional 4th item: dict of extra headers
  app.error(status, msg)  -> (status, {"error": msg});  app.need_sign_in() -> the 401 answer
  app.accounts            id -> {"id", "name", "state": dict or None}; modules may add keys
  app.sessions            cookie value -> account id
  app.lock                RLock; every handler already runs while holding it (one at a time)
  app.version             the --version string (default "1.41.0")
  now_iso()               current UTC time, ISO 8601 with Z
  now_ms()                current time in milliseconds since the epoch
"""
import argparse
import html
import importlib
import json
import re
import secrets
import ssl
import sys
import threading
import time
import traceback
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

COOKIE = "noemon_session"
HTML = "text/html; charset=utf-8"


def now_iso():
    return datetime.now(timezone.utc).isoformat(timespec="seconds").replace("+00:00", "Z")


def now_ms():
    return int(time.time() * 1000)


class Request:
    def __init__(self, **fields):
        self.__dict__.update(fields)


class App:
    def __init__(self, version="1.41.0"):
        self.version = version
        self.accounts = {}
        self.sessions = {}
        self.lock = threading.RLock()
        self.routes = []

    def route(self, method, pattern, signed_in=False):
        def register(handler):
            self.routes.append((method.upper(), re.compile(pattern), signed_in, handler))
            return handler
        return register

    @staticmethod
    def error(status, message):
        return status, {"error": message}

    def need_sign_in(self):
        return self.error(401, "Inicia sesión para continuar.")

    def new_account(self, name):
        with self.lock:
            account_id = "e" + secrets.token_hex(4)
            while account_id in self.accounts:
                account_id = "e" + secrets.token_hex(4)
            self.accounts[account_id] = {"id": account_id, "name": name, "state": None}
            return self.accounts[account_id]

    def handle(self, req):
        path_known = False
        for method, pattern, signed_in, handler in self.routes:
            match = pattern.fullmatch(req.path)
            if not match:
                continue
            path_known = True
            if method != req.method:
                continue
            if signed_in and req.account is None:
                return self.need_sign_in()
            req.match = match
            with self.lock:
                return handler(req)
        return self.error(405, "Método no permitido") if path_known else self.error(404, "No encontrado")


def parse_body(raw, content_type):
    text = raw.decode("utf-8", "replace").strip()
    if not text:
        return None
    if "json" in content_type or text[0] in "{[":
        return json.loads(text)
    if "x-www-form-urlencoded" in content_type:
        return {k: v[0] for k, v in parse_qs(text, keep_blank_values=True).items()}
    return None


def make_handler(app):
    class Handler(BaseHTTPRequestHandler):
        server_version = "NoemonStandIn"

        def log_message(self, fmt, *args):
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

        def do_GET(self):
            self.serve()

        do_POST = do_PUT = do_DELETE = do_PATCH = do_GET

        def serve(self):
            url = urlsplit(self.path)
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            cookies = {}
            for part in (self.headers.get("Cookie") or "").split(";"):
                name, _, value = part.strip().partition("=")
                cookies.setdefault(name, value)
            with app.lock:
                account = app.accounts.get(app.sessions.get(cookies.get(COOKIE, "")))
            req = Request(method=self.command, path=url.path,
                          query={k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()},
                          headers=self.headers, raw=raw, body=None, account=account, match=None, app=app)
            try:
                try:
                    req.body = parse_body(raw, self.headers.get("Content-Type") or "")
                except ValueError:
                    result = app.error(400, "El cuerpo no es JSON válido.")
                else:
                    result = app.handle(req)
            except Exception as exc:
                traceback.print_exc()
                result = app.error(500, str(exc) or type(exc).__name__)
            self.send(result)

        def send(self, result):
            status, content = result[0], result[1]
            content_type = result[2] if len(result) > 2 else "application/json; charset=utf-8"
            extra = result[3] if len(result) > 3 else {}
            if isinstance(content, (dict, list)):
                content = json.dumps(content, ensure_ascii=False)
            if isinstance(content, str):
                content = content.encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(content)))
            self.send_header("Cache-Control", "no-store")
            for name, value in extra.items():
                self.send_header(name, value)
            self.end_headers()
            if self.command != "HEAD":
                self.wfile.write(content)

    return Handler


def page(title, body):
    return ('<!doctype html><html lang="es"><head><meta charset="utf-8">'
            '<meta name="viewport" content="width=device-width, initial-scale=1">'
            f"<title>{html.escape(title)}</title></head><body>{body}</body></html>")


def register_core(app):
    @app.route("GET", r"/signin-with-chatgpt")
    def signin_page(req):
        back = html.escape(req.query.get("return_to") or "/")
        return 200, page("Iniciar sesión", (
            "<h1>Iniciar sesión</h1>"
            '<form method="post" action="/signin">'
            '<label>Tu nombre de Elegido <input name="name" autocomplete="nickname"></label>'
            f'<input type="hidden" name="return_to" value="{back}">'
            '<button type="submit">Entrar</button></form>')), HTML

    @app.route("POST", r"/signin")
    def signin(req):
        body = req.body if isinstance(req.body, dict) else {}
        account = app.new_account(str(body.get("name") or "").strip() or "Elegido")
        token = secrets.token_urlsafe(24)
        app.sessions[token] = account["id"]
        headers = {"Location": str(body.get("return_to") or "/"),
                   "Set-Cookie": f"{COOKIE}={token}; Path=/; Secure; HttpOnly; SameSite=Lax"}
        return 302, page("Sesión iniciada", "<p>Sesión iniciada.</p>"), HTML, headers

    @app.route("GET", r"/api/account", signed_in=True)
    def account(req):
        return 200, {"id": req.account["id"], "name": req.account["name"]}

    @app.route("GET", r"/api/state", signed_in=True)
    def get_state(req):
        return 200, {"state": req.account["state"]}

    @app.route("POST", r"/api/state", signed_in=True)
    def save_state(req):
        state = req.body.get("state") if isinstance(req.body, dict) else None
        if not isinstance(state, dict):
            return app.error(400, "Falta el estado: se espera un objeto en «state».")
        req.account["state"] = state
        return 200, {"state": state, "savedAt": now_iso()}

    @app.route("GET", r"/")
    def home(req):
        if req.query.get("native_migration") == "1":
            return 200, page("Importar datos", (
                '<p id="estado">Buscando datos guardados…</p><script>'
                "var saved = localStorage.getItem('ralvonex-companion-v1');"
                "document.getElementById('estado').textContent = saved"
                " ? 'Hay un compañero guardado en este navegador.'"
                " : 'No hay datos guardados en este navegador.';</script>")), HTML
        return 200, page("Noemon", "<p>Servidor de prueba en marcha.</p>"), HTML


def main():
    sys.modules.setdefault("server", sys.modules[__name__])
    parser = argparse.ArgumentParser(description="Stand-in for the game's server (HTTPS, in memory).")
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--version", default="1.41.0")
    args = parser.parse_args()

    app = App(args.version)
    register_core(app)
    here = Path(__file__).resolve().parent
    sys.path.insert(0, str(here))
    for module in sorted(here.glob("routes_*.py")):
        importlib.import_module(module.stem).register(app)

    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(app))
    server.daemon_threads = True
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    # The handshake runs in each request's own thread, so one slow client holds up no other.
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.handle_error = lambda request, address: sys.stderr.write(
        "connection from %s failed: %s\n" % (address[0], sys.exc_info()[1]))
    sys.stderr.write(f"stand-in server on https://127.0.0.1:{args.port} (version {args.version})\n")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()

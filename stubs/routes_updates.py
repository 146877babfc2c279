"""Part of the stand-in for the game's server (stubs/server.py); the real server is not rebuilt.

Serves the app's update manifest and an APK beside it (AppUpdates, UpdateSource):
  GET  /downloads/noemon-version.json  {"version": V, "apk": A}; V is the version the stand-in was
       started with (app.version, --version / NOEMON_VERSION), A names noemon-V.apk beside it.
  GET  /downloads/noemon-V.apk          a few placeholder bytes naming V: NOT a real Android package.
  POST /downloads/noemon-version.json  test hook only, not a real server path: {"version", "apk"}
       replaces what the manifest names; a missing or empty field returns to the start values.
"""

APK = "application/vnd.android.package-archive"


def register(app):
    app.update_offer = {}

    def manifest():
        version = app.update_offer.get("version") or app.version
        return {"version": version, "apk": app.update_offer.get("apk") or f"noemon-{version}.apk"}

    @app.route("GET", r"/downloads/noemon-version\.json")
    def read(req):
        return 200, manifest()

    @app.route("POST", r"/downloads/noemon-version\.json")
    def offer(req):
        body = req.body if isinstance(req.body, dict) else {}
        app.update_offer = {key: str(body.get(key) or "") for key in ("version", "apk")}
        return 200, manifest()

    @app.route("GET", r"/downloads/noemon-([0-9A-Za-z][0-9A-Za-z._-]*)\.apk")
    def apk(req):
        return 200, f"Stand-in APK for version {req.match.group(1)} (placeholder bytes)\n".encode("utf-8"), APK

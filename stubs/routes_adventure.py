"""Part of the stand-in for the game's server (the real server is not rebuilt): the expedition.

Serves /api/world/adventure for ExpeditionActivity, ExpeditionView and AdventureMap: GET gives one
small tiled route map, the account's expedition and its avatar (as routes_life keeps it); POST
takes the actions the screen sends (move, encounter, visit, leave, feed, play, capture,
arena-start, arena-result, arena-cancel, team, care, rest, supply, exit-house), each checked
against the stored expedition, which is kept in memory per account under account["adventure"].
Walkability follows AdventureMap's own rules.
"""
import json
import math
import uuid
from pathlib import Path

import routes_life
import server
from server import now_ms

TS = 32
# One hex digit per tile: 0 grass, 1 path, 2 shore, 3 water, 6 tree, 7 rock (3, 6, 7, 12 block).
TILES = [
    "666666666666666666666666",
    "600000000023200000000006",
    "600000000023200000000006",
    "600000000023200000070006",
    "601111110023200000000006",
    "601111110023200000000006",
    "601111110023206000000006",
    "601111110023206000000006",
    "601111110023206000000006",
    "611111111111111111111116",
    "600000000023206000000006",
    "600000000023206000700006",
    "600000000023206000000006",
    "600000000023206000000006",
    "600000000023206000000006",
    "666666666666666666666666",
]
COLS, ROWS = len(TILES[0]), len(TILES)
REGIONS_GRID = ["0" * 14 + "1" * 10] * ROWS
START = (180.0, 304.0)
LIKES = {"bruma": "feed", "marea": "play"}
PLACES = {"bruma": (170, 250, 40, 0), "marea": (336, 84, 0, 60)}
TRUST, SUPPLY_MAX, TEAM_MAX = 40, 8, 2
SAME = "same"


def building(id, name, kind, tile, col, row, description):
    # The door is on the doorstep below the building, in a tile whose centre is walkable, so a
    # tap route (AdventureMap.route, from the centre of the walker's tile) can start there.
    x, y = col * TS, row * TS
    return {"id": id, "name": name, "kind": kind, "tile": tile, "region": 0, "x": x, "y": y,
            "width": 2 * TS, "height": 2 * TS, "doorX": x + TS, "doorY": y + 2 * TS + TS // 2,
            "description": description}


def wilds():
    path = Path(__file__).parent.parent / "src/main/assets/residents.json"
    residents = json.loads(path.read_text(encoding="utf-8"))
    out = []
    for id, (x, y, dx, dy) in PLACES.items():
        r = residents[id]
        out.append({"id": id, "name": r["name"], "region": 0, "x": x, "y": y, "dx": dx, "dy": dy,
                    "likes": LIKES[id], "habit": r["description"].rstrip("."),
                    "attack": r["signature"], "element": r["element"]})
    return out


def make_map():
    return {
        "width": COLS * TS, "height": ROWS * TS, "tileSize": TS, "cols": COLS, "rows": ROWS,
        "speed": 34, "tiles": TILES, "regionsGrid": REGIONS_GRID,
        "regions": [{"name": "Bahía del Acuerdo", "captures": 0},
                    {"name": "Selva de Ecos", "captures": 1}],
        "wilds": wilds(),
        "buildings": [
            building("refugio", "Refugio de la plaza", "rest", 8, 3, 2,
                     "Camas tibias y un farol: aquí tu Noemon recupera la salud y guardas el regreso."),
            building("despensa", "Despensa del muelle", "supply", 9, 6, 2,
                     "Cestas de fruta y pescado seco para el camino."),
        ],
        # Each town's point is the centre of a walkable tile, beside its fountain, so a route ends there.
        "towns": [{"id": "acuerdo", "number": 1, "name": "Villa Acuerdo", "region": 0,
                   "location": "Bahía del Acuerdo", "route": "Ruta 1", "x": 176, "y": 240,
                   "description": "Una plaza con fuente, un refugio y la despensa del muelle.",
                   "wilds": ["bruma", "marea"]}],
        "landmarks": [{"id": "fuente", "name": "Fuente de la plaza", "tile": 10,
                       "x": 160, "y": 192, "width": TS, "height": TS}],
        "signs": [{"id": "ruta1", "name": "Ruta 1", "region": 0, "x": 420, "y": 290,
                   "text": "Al este, la Selva de Ecos. El paso se abre con tu primer vínculo."},
                  {"id": "selva", "name": "Selva de Ecos", "region": 1, "x": 560, "y": 290,
                   "text": "Aquí termina el mapa de esta expedición."}],
        "npcs": [{"id": "lia", "name": "Lía", "region": 0, "x": 260, "y": 180, "model": 1,
                  "palette": 2, "stature": 1,
                  "text": "Brumamon adora la comida y a Mareamon le encanta jugar. Gana el duelo y gánate su confianza."}],
        "gates": [{"region": 1, "x": 464, "y": 304}],
    }


MAP = make_map()


def find(group, id):
    return next((o for o in MAP[group] if o["id"] == id), None)


def unlocked(ex, region):
    return len(ex["collection"]) >= MAP["regions"][region]["captures"]


def walkable(ex, x, y):
    # AdventureMap.walkable: border, region, blocking tiles, building and landmark rectangles.
    if not (math.isfinite(x) and math.isfinite(y)):
        return False
    if x < 6 or y < 6 or x >= MAP["width"] - 6 or y >= MAP["height"] - 6:
        return False
    row, col = int(y // TS), int(x // TS)
    if not unlocked(ex, int(REGIONS_GRID[row][col])):
        return False
    if int(TILES[row][col], 16) in (3, 6, 7, 12):
        return False
    for o in MAP["buildings"] + MAP["landmarks"]:
        if o["x"] + 4 <= x < o["x"] + o["width"] - 4 and o["y"] + 4 <= y < o["y"] + o["height"] - 7:
            return False
    return True


def wild_at(index, t):
    # Where a wild stands at server time t, as ExpeditionView and AdventureMap.nearby place it.
    w = MAP["wilds"][index]
    ease = (math.sin(t / 4600.0 + index * 1.7) + 1) / 2
    return w["x"] + w["dx"] * ease, w["y"] + w["dy"] * ease


def expedition(account):
    ex = account.get("adventure")
    if ex is None:
        ex = account["adventure"] = {
            "x": START[0], "y": START[1], "health": 100, "supply": 3, "collection": [], "team": [],
            "encounter": None, "inside": None, "log": [], "arena": None, "townsVisited": [],
            "revision": 1, "home": list(START), "lastResult": None}
    return ex


def note(ex, text):
    ex["log"].insert(0, {"text": text, "at": server.now_iso()})
    del ex["log"][30:]


def answer(account, ex):
    state = account["state"]
    keys = ("x", "y", "health", "supply", "collection", "team", "encounter", "inside", "log",
            "arena", "townsVisited")
    return 200, {"map": MAP, "state": {k: ex[k] for k in keys}, "revision": ex["revision"],
                 "serverTime": now_ms(), "avatar": routes_life.life_of(account)["avatar"],
                 "companion": {"id": state.get("companionId", "bisel"), "form": state.get("form", "base")}}


def owned(ex, id):
    return any(p["id"] == id for p in ex["collection"])


def meet(ex, wild):
    name = wild["name"]
    ex["encounter"] = {"id": wild["id"], "hp": 100, "ownHp": ex["health"], "trust": 0,
                       "defeated": False, "effect": "meet", "effectAt": now_ms(),
                       "message": f"{name} te cierra el paso. Gana el duelo en la arena."}
    note(ex, f"Encuentro con {name}.")


def arrive(ex):
    for town in MAP["towns"]:
        if town["id"] not in ex["townsVisited"] and math.hypot(ex["x"] - town["x"], ex["y"] - town["y"]) < 150:
            ex["townsVisited"].append(town["id"])
            note(ex, f"Llegaste a {town['name']}.")


def care_trust(ex, enc, kind):
    wild = find("wilds", enc["id"])
    gain = 25 if wild["likes"] == kind else 15
    enc["trust"] = min(100, enc["trust"] + gain)
    enc["lastCare"] = kind
    enc["effect"] = "care"
    enc["effectAt"] = now_ms()
    verb = "come de tu mano" if kind == "feed" else "juega contigo"
    enc["message"] = f"{wild['name']} {verb}. Confianza {enc['trust']}/{TRUST}."
    for pet in ex["collection"]:
        if pet["id"] == enc["id"]:
            pet["care"] += 1


def act(app, ex, body):
    action = body.get("action")
    enc, inside = ex["encounter"], ex["inside"]
    roaming = enc is None and inside is None
    if action == "move":
        try:
            x, y = float(body.get("x")), float(body.get("y"))
        except (TypeError, ValueError):
            return app.error(400, "Falta la posición.")
        if not roaming:
            return app.error(409, "Termina primero lo que estás haciendo.")
        if not walkable(ex, x, y):
            return app.error(400, "No se puede caminar por ahí.")
        ex["x"], ex["y"] = x, y
        arrive(ex)
        t = now_ms()
        for i, wild in enumerate(MAP["wilds"]):
            wx, wy = wild_at(i, t)
            if unlocked(ex, wild["region"]) and not owned(ex, wild["id"]) and math.hypot(x - wx, y - wy) < 18:
                meet(ex, wild)
                break
    elif action == "encounter":
        index = next((i for i, w in enumerate(MAP["wilds"]) if w["id"] == body.get("target")), None)
        if index is None:
            return app.error(404, "Ese salvaje no está en esta ruta.")
        wild = MAP["wilds"][index]
        if not roaming:
            return app.error(409, "Ya estás ocupado en otra cosa.")
        wx, wy = wild_at(index, now_ms())
        if not unlocked(ex, wild["region"]) or math.hypot(ex["x"] - wx, ex["y"] - wy) > 80:
            return app.error(409, f"{wild['name']} está demasiado lejos.")
        meet(ex, wild)
    elif action == "visit":
        b = find("buildings", body.get("target"))
        if b is None:
            return app.error(404, "Ese edificio no existe.")
        if not roaming:
            return app.error(409, "Ya estás ocupado en otra cosa.")
        if not unlocked(ex, b["region"]) or math.hypot(ex["x"] - b["doorX"], ex["y"] - b["doorY"]) > 70:
            return app.error(409, "Acércate a la puerta.")
        ex["inside"] = b["id"]
        note(ex, f"Entraste en {b['name']}.")
    elif action in ("rest", "supply"):
        b = find("buildings", inside) if inside else None
        if b is None or b["kind"] != action:
            return app.error(409, "Eso no se puede hacer aquí.")
        if action == "rest":
            ex["health"] = 100
            ex["home"] = [b["doorX"], b["doorY"]]
            note(ex, f"Descansaste en {b['name']}: salud completa y regreso guardado.")
        else:
            ex["supply"] = SUPPLY_MAX
            note(ex, f"Recogiste {SUPPLY_MAX} raciones en {b['name']}.")
    elif action == "exit-house":
        b = find("buildings", inside) if inside else None
        if b is None:
            return app.error(409, "No estás dentro de ningún edificio.")
        ex["inside"] = None
        ex["x"], ex["y"] = float(b["doorX"]), float(b["doorY"])
        note(ex, "Vuelves a la ruta.")
    elif action == "leave":
        if enc is None:
            return app.error(409, "No hay ningún encuentro.")
        ex["encounter"] = ex["arena"] = None
        note(ex, "Continúas la ruta." if enc["defeated"] else "Te retiras del encuentro.")
    elif action == "arena-start":
        if enc is None or enc["defeated"]:
            return app.error(409, "No hay ningún duelo pendiente.")
        ex["arena"] = {"id": uuid.uuid4().hex, "wild": enc["id"], "startedAt": server.now_iso()}
    elif action == "arena-cancel":
        if ex["arena"] is None:
            return app.error(409, "No hay ninguna arena abierta.")
        ex["arena"] = None
        if enc is not None:
            enc["message"] = "Saliste de la arena. El salvaje sigue esperando."
    elif action == "arena-result":
        if ex["arena"] is None and ex["lastResult"] and ex["lastResult"] == body.get("requestId"):
            return SAME  # the same result sent again: already applied
        arena = ex["arena"]
        if arena is None or enc is None or body.get("arenaId") != arena["id"]:
            return app.error(409, "Esa arena ya terminó.")
        try:
            hp, own = int(body.get("enemyHp")), int(body.get("ownHp"))
        except (TypeError, ValueError):
            return app.error(400, "Falta el resultado de la arena.")
        # The arena starts the wild at 100 and the Noemon at the encounter's ownHp.
        enc["hp"] = max(0, min(100, hp))
        enc["ownHp"] = max(0, min(enc["ownHp"], own))
        enc["effect"], enc["effectAt"] = "attack", now_ms()
        ex["arena"], ex["lastResult"] = None, body.get("requestId")
        wild = find("wilds", enc["id"])
        if enc["ownHp"] == 0:
            ex["encounter"] = None
            ex["health"] = 30
            ex["x"], ex["y"] = ex["home"]
            note(ex, f"{wild['name']} ganó el duelo. Vuelves al último refugio para reponerte.")
        else:
            ex["health"] = enc["ownHp"]
            if enc["hp"] == 0:
                enc["defeated"] = True
                enc["message"] = f"¡Victoria! Gánate la confianza de {wild['name']} para vincularlo."
                note(ex, f"Venciste a {wild['name']} en la arena.")
            else:
                enc["message"] = f"{wild['name']} sigue en pie. Vuelve a la arena."
    elif action in ("feed", "play"):
        if enc is None or not enc["defeated"]:
            return app.error(409, "Primero gana el duelo.")
        if action == "feed":
            if ex["supply"] <= 0:
                return app.error(409, "No te queda comida. Visita una despensa.")
            ex["supply"] -= 1
        care_trust(ex, enc, action)
    elif action == "capture":
        if enc is None or not enc["defeated"] or enc["hp"] != 0:
            return app.error(409, "Primero gana el duelo.")
        wild = find("wilds", enc["id"])
        if owned(ex, wild["id"]):
            return app.error(409, f"{wild['name']} ya está en tu colección.")
        if enc["trust"] < TRUST:
            return app.error(409, f"{wild['name']} aún no confía en ti ({enc['trust']}/{TRUST}).")
        method = "comida" if enc.get("lastCare") == "feed" else "juego"
        ex["collection"].append({"id": wild["id"], "care": 0, "method": method, "at": server.now_iso()})
        enc["message"] = f"¡Vínculo! {wild['name']} se une a tu colección."
        note(ex, f"{wild['name']} se unió a tu colección.")
    elif action == "team":
        team = body.get("team")
        if enc is not None:
            return app.error(409, "Termina el encuentro antes de cambiar tu equipo.")
        if not isinstance(team, list) or len(team) > TEAM_MAX or len(set(map(str, team))) != len(team):
            return app.error(400, f"Tu equipo lleva hasta {TEAM_MAX} acompañantes.")
        if not all(owned(ex, id) for id in team):
            return app.error(409, "Solo te acompañan los de tu colección.")
        ex["team"] = list(team)
        note(ex, "Tu equipo cambió.")
    elif action == "care":
        pet = next((p for p in ex["collection"] if p["id"] == body.get("target")), None)
        kind = body.get("kind")
        if pet is None or kind not in ("feed", "play"):
            return app.error(400, "Ese cuidado no es posible.")
        if kind == "feed":
            if ex["supply"] <= 0:
                return app.error(409, "No te queda comida. Visita una despensa.")
            ex["supply"] -= 1
        pet["care"] += 1
        note(ex, f"{find('wilds', pet['id'])['name']} {'comió contigo' if kind == 'feed' else 'jugó contigo'}.")
    else:
        return app.error(400, "Acción desconocida.")
    ex["revision"] += 1
    return None


def register(app):
    @app.route("GET", r"/api/world/adventure", signed_in=True)
    def get(req):
        if req.account["state"] is None:
            return app.error(409, "Tu cuenta todavía no tiene un Noemon vinculado.")
        return answer(req.account, expedition(req.account))

    @app.route("POST", r"/api/world/adventure", signed_in=True)
    def post(req):
        if req.account["state"] is None:
            return app.error(409, "Tu cuenta todavía no tiene un Noemon vinculado.")
        body = req.body if isinstance(req.body, dict) else {}
        ex = expedition(req.account)
        refused = act(app, ex, body)
        return answer(req.account, ex) if refused in (None, SAME) else refused

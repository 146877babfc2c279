"""Part of the stand-in for the game's server (stubs/); the game's own server is not rebuilt.

Serves /api/world/life: each account's daily life with its Noemon, kept in memory only.
  GET   -> {revision, serverTime, life, residents, companion}
  POST  {action, revision, ...} -> the same snapshot after the action, or an error when the
        revision sent is not the one last answered (something else changed the life first).
  Actions: call, feed, play, rest, build, home, decorate, move, visit, pack, family, care,
  cancel-care, scene, avatar.
What passes with time (needs, the Noemon's own purpose, journeys, the 30-second build, care
moments) is worked out from stored timestamps whenever the life is read; nothing runs a timer.
`residents` are the app's own src/main/assets/residents.json; the companion is the account's
stored state (companionId, form, joy).
"""
import json
from pathlib import Path

from server import now_ms

RESIDENTS_FILE = Path(__file__).parent.parent / "src/main/assets/residents.json"
MINUTE = 60_000
REBUILD = 4 * 60 * MINUTE          # at most four hours of routine are rebuilt on return
GOAL_STEP = 20 * MINUTE            # one step of its own purpose every 20 minutes
BUILD_TIME = 30_000
CARE_TIME, CARE_SAVING = 6_000, 1_500
SHOWN = 90_000                     # how long an activity asked for stays on show
DRIFT = {"energy": 1 / 5, "satiety": 1 / 4, "joy": 1 / 6}   # points lost per minute
CARE = {"feed": {"satiety": 25, "joy": 4}, "play": {"joy": 20, "energy": -8},
        "rest": {"energy": 25}, "pet": {"joy": 12}}
CARE_MEMORY = {"feed": "Compartisteis comida en {place}.", "play": "Jugasteis juntos en {place}.",
               "rest": "Descansasteis juntos en {place}.", "pet": "Recibió caricias en {place}."}
SCENES = {"plaza": "Plaza de Entremarea", "cascada": "Cascada de Ecos", "refugio": "Refugio del Vínculo"}
LIGHTS = ("day", "sunset", "night")
HOME_SPOT = (62.0, 47.0)
# First waypoint of each region on the map (WorldView.PATHS), where a visit finds the resident.
REGION_SPOT = {"bahia": (31, 45), "puerto": (70, 66), "selva": (7, 19), "cordillera": (64, 20),
               "mar": (43, 76), "fondo": (72, 42)}
TEMPERAMENTS = ("Curioso", "Tranquilo", "Juguetón", "Valiente")
RHYTHMS = ("Madrugador", "Nocturno", "Constante")
HOBBIES = ("recoger conchas en la orilla", "escuchar el viento de la cordillera",
           "ordenar piedras brillantes", "seguir las mareas")
GOALS = (("Reunir piezas para un hogar", "Quiere un lugar propio donde descansar contigo."),
         ("Explorar un sendero nuevo", "Le llama lo que hay más allá del mapa."),
         ("Conocer mejor a sus vecinos", "Quiere que la Entremarea se sienta como casa."))
GOAL_TOTAL = 3

_residents = None


def residents():
    global _residents
    if _residents is None:
        catalog = json.loads(RESIDENTS_FILE.read_text(encoding="utf-8"))
        _residents = {rid: {"id": rid, "name": r.get("name", rid), "home": r.get("home", "bahia")}
                      for rid, r in catalog.items()}
    return _residents


def clamp(value, low, high):
    return max(low, min(high, value))


def number(value, default):
    try:
        return float(value)
    except (TypeError, ValueError):
        return default


def stored(account, key, default):
    state = account.get("state") or {}
    return state.get(key, default) if isinstance(state, dict) else default


def pick(account, options, salt):
    return options[sum(ord(c) for c in account["id"] + salt) % len(options)]


def new_life(account, now):
    return {"revision": 1, "needs": {"energy": 80.0, "satiety": 70.0,
                                     "joy": float(clamp(number(stored(account, "joy", 75), 75), 0, 100))},
            "needsAt": now, "x": 42.0, "y": 52.0, "journey": None,
            "shown": None, "home": {"name": "", "style": 0, "built": False, "buildingUntil": 0, "members": []},
            "friends": {}, "pack": [], "log": [], "care": None, "scene": None,
            "avatar": {"model": 0, "palette": 0, "stature": 0, "name": ""},
            "self": {"completed": 0, "materials": 0, "progress": 0, "memories": []}, "simAt": now}


def log(life, at, text):
    life["log"].insert(0, {"at": at, "text": text})
    del life["log"][40:]


def settle(life, now):
    """Brings the stored life up to `now` from its timestamps."""
    since = min(now - life["needsAt"], REBUILD)
    for key, rate in DRIFT.items():
        life["needs"][key] = clamp(life["needs"][key] - rate * since / MINUTE, 0, 100)
    life["needsAt"] = now
    journey = life["journey"]
    if journey and now >= journey["end"]:
        life["x"], life["y"], life["journey"] = journey["x"], journey["y"], None
    home = life["home"]
    if not home["built"] and home["buildingUntil"] and now >= home["buildingUntil"]:
        home["built"] = True
        log(life, home["buildingUntil"], f"Terminó de construir «{home['name']}».")
    care = life["care"]
    if care and now >= care["end"] + CARE_SAVING:
        for key, gain in CARE[care["kind"]].items():
            life["needs"][key] = clamp(life["needs"][key] + gain, 0, 100)
        place = life["scene"]["name"] if life["scene"] else "la Entremarea"
        log(life, care["end"], CARE_MEMORY[care["kind"]].format(place=place))
        life["care"] = None
    agent = life["self"]
    life["simAt"] = max(life["simAt"], now - REBUILD)
    while now - life["simAt"] >= GOAL_STEP:
        life["simAt"] += GOAL_STEP
        agent["progress"] += 1
        if agent["progress"] >= GOAL_TOTAL:
            title = GOALS[agent["completed"] % len(GOALS)][0]
            agent["completed"] += 1
            agent["materials"] += 1
            agent["progress"] = 0
            agent["memories"].insert(0, {"at": life["simAt"], "text": f"Cumplió su propósito: {title}."})
            del agent["memories"][20:]
            log(life, life["simAt"], f"Por su cuenta: {title.lower()}.")


def activity(life, now):
    """What it is doing now and what it thinks, from what was asked last and its needs."""
    shown = life["shown"]
    if shown and now < shown["until"]:
        return shown["activity"], shown["thought"]
    needs, goal = life["needs"], GOALS[life["self"]["completed"] % len(GOALS)]
    if life["care"]:
        return "Compartiendo un momento contigo", "Me gusta que estés aquí conmigo."
    if life["journey"]:
        return "Caminando por la Entremarea", "Cada sendero tiene algo que contar."
    if not life["home"]["built"] and life["home"]["buildingUntil"]:
        return "Construyendo su hogar", "Falta poco para tener un lugar nuestro."
    if needs["energy"] < 25:
        return "Durmiendo para recuperar energía", "Zzz… sueña con la marea."
    if needs["satiety"] < 30:
        return "Buscando algo de comer", "Me ruge la pancita…"
    if needs["joy"] < 35:
        return "Esperando que juegues con él", "¿Jugamos un rato?"
    return "Con su propósito: " + goal[0].lower(), goal[1]


def show(life, now, what, thought, until=None):
    life["shown"] = {"activity": what, "thought": thought, "until": (until or now) + SHOWN}


def walk(life, now, x, y, target=None, pace=150):
    pos = position(life, now)
    x, y = clamp(x, 0, 100), clamp(y, 0, 100)
    duration = max(1000, int(((x - pos[0]) ** 2 + (y - pos[1]) ** 2) ** .5 * pace))
    life["journey"] = {"fromX": pos[0], "fromY": pos[1], "x": x, "y": y, "start": now, "end": now + duration}
    if target:
        life["journey"]["target"] = target
    life["x"], life["y"] = pos
    return life["journey"]["end"]


def position(life, now):
    journey = life["journey"]
    if not journey:
        return life["x"], life["y"]
    t = clamp((now - journey["start"]) / max(1, journey["end"] - journey["start"]), 0, 1)
    return (journey["fromX"] + (journey["x"] - journey["fromX"]) * t,
            journey["fromY"] + (journey["y"] - journey["fromY"]) * t)


def life_of(account, now=None):
    now = now or now_ms()
    if "life" not in account:
        account["life"] = new_life(account, now)
    settle(account["life"], now)
    return account["life"]


def snapshot(account):
    now = now_ms()
    life = life_of(account, now)
    doing, thought = activity(life, now)
    agent, goal = life["self"], GOALS[life["self"]["completed"] % len(GOALS)]
    view = {"activity": doing, "thought": thought, "x": round(life["x"], 2), "y": round(life["y"], 2),
             "home": life["home"], "friends": life["friends"], "pack": life["pack"], "log": life["log"],
             "avatar": life["avatar"],
             "self": {"temperament": pick(account, TEMPERAMENTS, "t"), "rhythm": pick(account, RHYTHMS, "r"),
                      "hobby": pick(account, HOBBIES, "h"), "motive": goal[1],
                      "goal": {"title": goal[0], "progress": agent["progress"], "total": GOAL_TOTAL},
                      "completed": agent["completed"], "materials": agent["materials"],
                      "memories": agent["memories"]}}
    for key in ("energy", "satiety", "joy"):
        view[key] = int(round(life["needs"][key]))
    for key in ("journey", "care", "scene"):
        if life[key]:
            view[key] = life[key]
    return 200, {"revision": life["revision"], "serverTime": now, "life": view, "residents": residents(),
                 "companion": {"id": stored(account, "companionId", "bisel"), "form": stored(account, "form", "base")}}


def act(app, account, body):
    now = now_ms()
    life = life_of(account, now)
    if body.get("revision") != life["revision"]:
        return app.error(409, "Tu Noemon cambió mientras tanto. Mira su estado y vuelve a intentarlo.")
    action, home, needs = body.get("action"), life["home"], life["needs"]
    target = body.get("target")
    if action in ("visit", "pack", "family") and target not in residents():
        return app.error(404, "Ese habitante no vive en la Entremarea.")
    if action in ("call", "feed", "play", "rest", "move", "home", "visit", "care") and life["care"]:
        return app.error(409, "Ahora mismo está compartiendo un momento contigo.")
    if action == "call":
        x, y = number(body.get("x"), 50) - 8, number(body.get("y"), 60) - 3
        if body.get("x") is not None:
            x, y = clamp(x, 14, 86), clamp(y, 23, 86)
        show(life, now, "Viene a tu llamada", "¡Ya voy! Te oí llamarme.", walk(life, now, x, y))
        needs["joy"] = clamp(needs["joy"] + 2, 0, 100)
    elif action in ("feed", "play", "rest"):
        for key, gain in CARE[action].items():
            needs[key] = clamp(needs[key] + gain, 0, 100)
        show(life, now, *{"feed": ("Comiendo con ganas", "¡Qué rico! Gracias por la comida."),
                          "play": ("Jugando contigo", "¡Otra vez, otra vez!"),
                          "rest": ("Descansando un rato", "Qué bien se está aquí.")}[action])
        log(life, now, {"feed": "Comió contigo.", "play": "Jugó contigo.", "rest": "Descansó un rato."}[action])
    elif action in ("build", "decorate"):
        if action == "build" and (home["built"] or home["buildingUntil"]):
            return app.error(409, "Su hogar ya está construido o en construcción.")
        if action == "decorate" and not home["built"]:
            return app.error(409, "Primero construye su hogar.")
        name = str(body.get("name") or "").strip()[:40] or home["name"] or f"Hogar de {account['name']}"
        home.update(name=name, style=int(clamp(number(body.get("style"), home["style"]), 0, 2)))
        if action == "build":
            home["buildingUntil"] = now + BUILD_TIME
            log(life, now, f"Empezó a construir «{name}».")
        else:
            log(life, now, f"Cambió el diseño de «{name}».")
    elif action == "home":
        if not home["built"]:
            return app.error(409, "Primero construye su hogar.")
        show(life, now, "Volviendo a su hogar", "Nada como llegar a casa.", walk(life, now, *HOME_SPOT))
    elif action == "move":
        if body.get("x") is None or body.get("y") is None:
            return app.error(400, "Falta el destino.")
        show(life, now, "Caminando hacia donde le pediste", "Voy para allá.",
             walk(life, now, number(body["x"], life["x"]), number(body["y"], life["y"])))
    elif action == "visit":
        resident = residents()[target]
        x, y = REGION_SPOT.get(resident["home"], REGION_SPOT["bahia"])
        arrive = walk(life, now, x, y, target)
        life["friends"][target] = min(20, life["friends"].get(target, 0) + 1)
        show(life, now, f"Visitando a {resident['name']}", "Me encanta tener amigos.", arrive)
        log(life, now, f"Visitó a {resident['name']}.")
    elif action in ("pack", "family"):
        name = residents()[target]["name"]
        if life["friends"].get(target, 0) < 2:
            return app.error(409, f"Visita a {name} al menos dos veces antes.")
        if action == "family" and not home["built"]:
            return app.error(409, "La familia necesita un hogar.")
        group = life["pack"] if action == "pack" else home["members"]
        if target not in group:
            group.append(target)
            log(life, now, f"{name} se unió a la manada." if action == "pack" else f"{name} vive ahora en su hogar.")
    elif action == "care":
        if target not in CARE:
            return app.error(400, "Ese momento no existe.")
        cx, cy = number(body.get("x"), 50), number(body.get("y"), 70)
        start = walk(life, now, clamp(cx + (7 if cx < 50 else -7), 0, 100), clamp(cy - 3, 23, 86), pace=60)
        life["care"] = {"kind": target, "start": start, "end": start + CARE_TIME, "callerX": cx, "callerY": cy}
    elif action == "cancel-care":
        if not life["care"]:
            return app.error(409, "No hay ningún momento en curso.")
        life["care"] = None
        log(life, now, "El momento juntos terminó antes de tiempo.")
    elif action == "scene":
        scene_id = body.get("sceneId")
        if scene_id not in SCENES:
            return app.error(400, "Ese escenario no existe.")
        light = body.get("light") if body.get("light") in LIGHTS else "day"
        name = str(body.get("name") or "").strip()[:40] or SCENES[scene_id]
        life["scene"] = {"id": scene_id, "name": name, "light": light}
        life["x"], life["y"], life["journey"] = 52.0, 64.0, None
        log(life, now, f"Viajasteis a {name}.")
    elif action == "avatar":
        given = body.get("avatar") if isinstance(body.get("avatar"), dict) else {}
        avatar = {}
        for key, top in (("model", 2), ("palette", 4), ("stature", 2)):
            value = given.get(key)
            avatar[key] = value if isinstance(value, int) and 0 <= value <= top else 0
        avatar["name"] = str(given.get("name") or "").strip()[:24]
        life["avatar"] = avatar
    else:
        return app.error(400, "Acción desconocida.")
    life["revision"] += 1
    return snapshot(account)


def register(app):
    @app.route("GET", r"/api/world/life", signed_in=True)
    def get_life(req):
        return snapshot(req.account)

    @app.route("POST", r"/api/world/life", signed_in=True)
    def post_life(req):
        return act(app, req.account, req.body if isinstance(req.body, dict) else {})

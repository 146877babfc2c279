"""Part of the stand-in for the game's server (stubs/); the game's own server is not rebuilt.

Serves /api/world/village, the shared village, kept in memory only.
  GET   -> {serverTime, district, districts, me, people, homes}   (me is null before the first enter)
  POST  {action, revision?, ...}: enter, ping, move {x, y}, travel {district}, leave, hide.
        A revision that is not the account's current one gets an error.
People stay present while they ping (each ping keeps them for PRESENCE ms more); the homes are each
account's home from /api/world/life (routes_life), standing on the plot the account got on its
first enter, unless the account hid it.
"""
import routes_life

DISTRICTS = 3
PRESENCE = 10_000
PLOTS = ((22, 34), (50, 28), (78, 34), (16, 62), (84, 62), (32, 84), (70, 84))


def record(app, account):
    """The account's place in the village; its plot is the first one free on first enter."""
    if "village" not in account:
        taken = {(a["village"]["homeDistrict"], a["village"]["slot"])
                 for a in app.accounts.values() if "village" in a}
        free = [(d, s) for d in range(DISTRICTS) for s in range(len(PLOTS)) if (d, s) not in taken]
        if not free:
            return None
        district, slot = free[0]
        x, y = PLOTS[slot]
        account["village"] = {"homeDistrict": district, "slot": slot, "plot": [x, y], "district": district,
                              "x": float(x), "y": float(y + 8), "journey": None, "revision": 0,
                              "inside": False, "hidden": False, "expiresAt": 0}
    return account["village"]


def person(account, now):
    place = account["village"]
    journey = place["journey"]
    if journey and now >= journey["end"]:
        place["x"], place["y"], place["journey"] = journey["x"], journey["y"], None
    state = account.get("state") if isinstance(account.get("state"), dict) else {}
    entry = {"id": account["id"], "name": account["name"], "companionId": state.get("companionId", "bisel"),
             "form": state.get("form", "base"), "avatar": routes_life.life_of(account, now)["avatar"],
             "x": round(place["x"], 2), "y": round(place["y"], 2), "district": place["district"],
             "expiresAt": place["expiresAt"]}
    if place["journey"]:
        entry["journey"] = place["journey"]
    return entry


def snapshot(app, account):
    now = routes_life.now_ms()
    place = account.get("village")
    district = place["district"] if place else 0
    people, homes = [], []
    for other in app.accounts.values():
        spot = other.get("village")
        if not spot:
            continue
        if spot["district"] == district and spot["expiresAt"] > now:
            people.append(person(other, now))
        if spot["homeDistrict"] == district and not spot["hidden"]:
            homes.append({"id": other["id"], "name": other["name"], "plot": spot["plot"],
                          "home": routes_life.life_of(other, now)["home"]})
    me = None
    if place:
        me = person(account, now)
        me.update(revision=place["revision"], homeDistrict=place["homeDistrict"], plot=place["plot"])
    return 200, {"serverTime": now, "district": district, "districts": DISTRICTS, "me": me,
                 "people": people, "homes": homes}


def act(app, account, body):
    now = routes_life.now_ms()
    action = body.get("action")
    place = account.get("village")
    if place and "revision" in body and body["revision"] != place["revision"]:
        return app.error(409, "Tu lugar en la aldea cambió en otra sesión. Vuelve a intentarlo.")
    if action == "enter":
        place = record(app, account)
        if place is None:
            return app.error(409, "La aldea está llena; no queda ninguna parcela libre.")
        if not place["inside"]:
            x, y = place["plot"]
            place.update(district=place["homeDistrict"], x=float(x), y=float(y + 8), journey=None)
        place.update(inside=True, hidden=False, expiresAt=now + PRESENCE)
    elif not place or not place["inside"]:
        return app.error(409, "Primero entra a la aldea.")
    elif action == "ping":
        place["expiresAt"] = now + PRESENCE
        return snapshot(app, account)
    elif action == "move":
        try:
            x, y = (max(2.0, min(98.0, float(body[k]))) for k in ("x", "y"))
        except (KeyError, TypeError, ValueError):
            return app.error(400, "Falta el destino.")
        person(account, now)
        here = routes_life.position(place, now)
        duration = max(600, int(((x - here[0]) ** 2 + (y - here[1]) ** 2) ** .5 * 90))
        place.update(x=here[0], y=here[1], expiresAt=now + PRESENCE,
                     journey={"fromX": here[0], "fromY": here[1], "x": x, "y": y, "start": now, "end": now + duration})
    elif action == "travel":
        district = body.get("district")
        if not isinstance(district, int) or not 0 <= district < DISTRICTS:
            return app.error(400, f"Ese barrio no existe; hay {DISTRICTS}.")
        place.update(district=district, x=50.0, y=88.0, journey=None, expiresAt=now + PRESENCE)
    elif action in ("leave", "hide"):
        place.update(inside=False, expiresAt=now, hidden=action == "hide")
    else:
        return app.error(400, "Acción desconocida.")
    place["revision"] += 1
    return snapshot(app, account)


def register(app):
    @app.route("GET", r"/api/world/village", signed_in=True)
    def get_village(req):
        return snapshot(app, req.account)

    @app.route("POST", r"/api/world/village", signed_in=True)
    def post_village(req):
        return act(app, req.account, req.body if isinstance(req.body, dict) else {})

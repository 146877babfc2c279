"""Part of the stand-in for the game's server (stubs/; the game's own server is not rebuilt):
duels between players, kept in memory.

  GET  /api/trainers                 the other accounts {trainers:[{id, name, companion:{name}}]}
  GET  /api/battles/challenges       the account's {sent:[...], received:[...]}
  POST /api/battles/challenges       {targetId} sends one; {action:"accept", id} answers it with a room
  GET  /api/battles/rooms/{code}     {room, viewerId}, as SharedBattleActivity and SharedMatch read it
  POST /api/battles/rooms/{code}     {action: start-native | input | message}
  GET  /api/tournaments              {tournaments, viewerId}
  POST /api/tournaments              {action: create | join | start | leave, id, revision, name}

A duel is played in turns of 1050 ms (the replay clock of SharedMatch.Frame), host first, after a
3 s countdown. Each turn is resolved two turns ahead of its place on that clock, so a poll always
finds attacks past the current time, from the move or combo its player chose last with `input`
by then; a chosen combo is used once, a plain move until another is chosen (none chosen:
the first move). Moves and combos come from the app's assets (shared-combat.json, expansion.json),
plain move damage by its key as BattleEngine counts it. The duel ends when one side has dealt 100.
"""
import json
import secrets
from datetime import datetime, timezone
from pathlib import Path

from server import now_ms

ASSETS = Path(__file__).resolve().parent.parent / "src/main/assets"
KEYS = ["A", "B", "X", "Y", "L", "R"]
VISUALS = ["pulse", "orbit", "slash", "burst", "ram", "beam"]
KEY_DAMAGE = {"A": 8, "B": 14, "X": 18, "Y": 16, "L": 18, "R": 22}
TURN_MS, COUNTDOWN_MS, LIFE, AHEAD = 1050, 3000, 100, 2
ONLINE_MS, PRESENT_MS = 30000, 10000
IDS = ["muru", "bisel", "trasto", "nimbo"]
FORMS = ["presence", "fuga", "legend", "mega", "ultra", "fusion"]
NAMES = [["Murumon", "Ascuamon", "Cerrojamon", "Solembamon"],
         ["Biselmon", "Centellamon", "Veletamon", "Prismahoramon"],
         ["Trastomon", "Ensambremon", "Remiendomon", "Forjamarmon"],
         ["Nimbomon", "Caliginemon", "Panopticamon", "Aurora Veladamon"]]
_assets = {}


def asset(name):
    if name not in _assets:
        _assets[name] = json.loads((ASSETS / name).read_text(encoding="utf-8"))
    return _assets[name]


def species(cid):
    for s in asset("expansion.json").get("species", []):
        if s.get("id") == (cid or "").removeprefix("chapter-"):
            return s
    return None


def companion_name(cid, form):
    """The app's naming (EvolutionArt.name): advanced forms, expansion species, then the table."""
    for lineage in asset("advanced-forms.json").get("lineages", []):
        if lineage.get("id") == cid and form in (lineage.get("forms") or {}):
            return lineage["forms"][form].get("name")
    s = species(cid)
    if s:
        i = {"presence": 0, "fuga": 1, "legend": 2}.get(form, -1)
        return s.get("name") if i < 0 else s["forms"][i]
    row = IDS.index(cid) if cid in IDS else 0
    return NAMES[row][0 if form == "base" else min(3, max(0, FORMS.index(form) if form in FORMS else -1) + 1)]


def companion(account):
    state = account.get("state") or {}
    cid, form = state.get("companionId") or "bisel", state.get("form") or "base"
    return {"companionId": cid, "form": form, "name": companion_name(cid, form)}


def trainer(account):
    return {"id": account["id"], "name": account["name"], "companion": companion(account)}


def combat(cid):
    """Six moves and the combos, built as BattleCatalogue.load builds them (unknown ids fight as bisel)."""
    shared = asset("shared-combat.json")
    source = species(cid) or shared.get(cid) or shared["bisel"]
    moves = []
    for i, raw in enumerate(source["moves"][:6]):
        move = dict(raw) if isinstance(raw, dict) else {"name": raw, "element": source.get("element")}
        move.setdefault("damage", KEY_DAMAGE[KEYS[i]])
        moves.append(dict(move, moveIndex=i, visual=VISUALS[i]))
    combos = [dict(c, damage=c.get("damage", 36), element=c.get("element", source.get("element")))
              for c in source.get("combos", [])]
    return moves, combos


def iso(ms):
    return datetime.fromtimestamp(ms / 1000, timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z")


def register(app):
    app.challenges = []
    app.rooms = {}
    app.tournaments = []

    def seen(req):
        req.account["seenAt"] = now_ms()

    def online(account_id, now):
        return now - (app.accounts.get(account_id) or {}).get("seenAt", 0) < ONLINE_MS

    def body(req):
        return req.body if isinstance(req.body, dict) else {}

    # ---- rooms ----
    def new_room(host_id, guest_id, tournament_id=None):
        code = secrets.token_hex(3).upper()
        while code in app.rooms:
            code = secrets.token_hex(3).upper()
        app.rooms[code] = {"code": code, "hostId": host_id, "guestId": guest_id, "tournamentId": tournament_id,
                           "battle": None, "choices": {}, "present": {}, "messages": []}
        return code

    def resolve(room, now):
        """Plays every turn that is at most AHEAD turns away, from the choices the players left."""
        b = room["battle"]
        while b and b["winner"] is None and b["startedAt"] + (len(b["attacks"]) - AHEAD) * TURN_MS <= now:
            role = "host" if len(b["attacks"]) % 2 == 0 else "guest"
            choice = room["choices"].get(role) or {"moveIndex": 0}
            move = b["moves"][role][choice["moveIndex"]]
            if "comboIndex" in choice:
                combo = b["combos"][role][choice["comboIndex"]]
                attack = {"name": combo["name"], "element": combo["element"], "damage": combo["damage"],
                          "combo": True, "moveIndex": choice["moveIndex"]}
                room["choices"][role] = {"moveIndex": choice["moveIndex"]}
            else:
                attack = {"name": move["name"], "element": move.get("element"), "damage": move["damage"],
                          "combo": False, "moveIndex": move["moveIndex"], "visual": move["visual"]}
            attack.update(actor=role, turn=len(b["attacks"]) + 1)
            b["attacks"].append(attack)
            b["dealt"][role] += attack["damage"]
            if b["dealt"][role] >= LIFE:
                b["winner"] = role

    def finished(room, now):
        """Over once the winning turn is played and its replay (SharedMatch.Frame) has ended."""
        b = room["battle"]
        resolve(room, now)
        return bool(b and b["winner"] and now >= b["startedAt"] + len(b["attacks"]) * TURN_MS + 500)

    def room_view(room, viewer, now):
        resolve(room, now)
        sides = {}
        for role in ("host", "guest"):
            account = app.accounts[room[role + "Id"]]
            sides[role] = trainer(account)
        b, battle = room["battle"], None
        if b:
            battle = {"id": b["id"], "startedAt": iso(b["startedAt"]), "attacks": b["attacks"],
                      "moveOptions": b["moves"], "comboOptions": b["combos"], "draw": False,
                      "hostScore": min(LIFE, b["dealt"]["host"]), "guestScore": min(LIFE, b["dealt"]["guest"])}
            if b["winner"]:
                battle["winnerId"] = room[b["winner"] + "Id"]
        return {"viewerId": viewer, "room": {
            "code": room["code"], "hostId": room["hostId"], "guestId": room["guestId"],
            "host": sides["host"], "guest": sides["guest"], "tournamentId": room["tournamentId"],
            "serverNow": iso(now), "battle": battle, "messages": room["messages"][-50:]}}

    @app.route("GET", r"/api/battles/rooms/([A-Za-z0-9-]{3,32})", signed_in=True)
    @app.route("POST", r"/api/battles/rooms/([A-Za-z0-9-]{3,32})", signed_in=True)
    def room(req):
        seen(req)
        room, viewer, now = app.rooms.get(req.match.group(1).upper()), req.account["id"], now_ms()
        if room is None:
            return app.error(404, "La sala ya no está disponible.")
        if viewer not in (room["hostId"], room["guestId"]):
            return app.error(403, "Esta sala es de otros Elegidos.")
        room["present"][viewer] = now
        if req.method == "GET":
            return 200, room_view(room, viewer, now)
        data = body(req)
        action, role = data.get("action"), "host" if viewer == room["hostId"] else "guest"
        b = room["battle"]
        if action == "start-native":
            if role != "host":
                return app.error(403, "Solo el retador puede iniciar el duelo.")
            if b and not finished(room, now):
                return app.error(409, "El duelo ya está en marcha.")
            if b:
                return app.error(409, "Este duelo ya terminó.")
            if now - room["present"].get(room["guestId"], 0) > PRESENT_MS:
                return app.error(409, "Tu rival todavía no entró a la sala.")
            moves, combos = {}, {}
            for side in ("host", "guest"):
                moves[side], combos[side] = combat(companion(app.accounts[room[side + "Id"]])["companionId"])
            room["battle"] = {"id": "duelo-" + secrets.token_hex(5), "startedAt": now + COUNTDOWN_MS, "attacks": [],
                              "moves": moves, "combos": combos, "dealt": {"host": 0, "guest": 0}, "winner": None}
            room["choices"] = {}
        elif action == "input":
            if not b or finished(room, now):
                return app.error(409, "El duelo no está en marcha.")
            move, combo = data.get("moveIndex"), data.get("comboIndex")
            if not isinstance(move, int) or not 0 <= move < len(b["moves"][role]):
                return app.error(400, "Técnica desconocida.")
            choice = {"moveIndex": move}
            if combo is not None:
                if not isinstance(combo, int) or not 0 <= combo < len(b["combos"][role]):
                    return app.error(400, "Combinación desconocida.")
                choice["comboIndex"] = combo
            room["choices"][role] = choice
        elif action == "message":
            message = data.get("message") if isinstance(data.get("message"), dict) else {}
            content = str(message.get("content") or "").strip()
            if not content or len(content) > 280:
                return app.error(400, "Escribe un mensaje de 1 a 280 caracteres.")
            room["messages"].append({"id": secrets.token_hex(4), "senderId": viewer, "kind": "text",
                                     "content": content, "at": iso(now)})
        else:
            return app.error(400, "Acción desconocida.")
        return 200, room_view(room, viewer, now_ms())

    # ---- trainers and challenges ----
    @app.route("GET", r"/api/trainers", signed_in=True)
    def trainers(req):
        seen(req)
        others = sorted((a for a in app.accounts.values() if a["id"] != req.account["id"]),
                        key=lambda a: -a.get("seenAt", 0))
        listed = []
        for account in others[:50]:
            entry = {"id": account["id"], "name": account["name"]}
            if account.get("state"):
                entry["companion"] = companion(account)
            listed.append(entry)
        return 200, {"trainers": listed}

    def challenge_view(c, now):
        view = {"id": c["id"], "createdAt": iso(c["createdAt"]), "status": c["status"],
                "from": trainer(app.accounts[c["fromId"]]), "to": trainer(app.accounts[c["toId"]])}
        if c.get("roomCode"):
            view["roomCode"] = c["roomCode"]
            if finished(app.rooms[c["roomCode"]], now):
                view["status"] = "finished"
        return view

    def challenges_view(viewer, now):
        mine = [c for c in reversed(app.challenges) if viewer in (c["fromId"], c["toId"])]
        return {"viewerId": viewer,
                "sent": [challenge_view(c, now) for c in mine if c["fromId"] == viewer][:20],
                "received": [challenge_view(c, now) for c in mine if c["toId"] == viewer][:20]}

    @app.route("GET", r"/api/battles/challenges", signed_in=True)
    def list_challenges(req):
        seen(req)
        return 200, challenges_view(req.account["id"], now_ms())

    @app.route("POST", r"/api/battles/challenges", signed_in=True)
    def post_challenges(req):
        seen(req)
        data, viewer, now = body(req), req.account["id"], now_ms()
        if "targetId" in data:
            target = app.accounts.get(str(data.get("targetId")))
            if target is None:
                return app.error(404, "Ese Elegido ya no está disponible.")
            if target["id"] == viewer:
                return app.error(400, "No puedes desafiarte a ti mismo.")
            c = next((c for c in app.challenges if c["fromId"] == viewer and c["toId"] == target["id"]
                      and c["status"] == "pending"), None)
            if c is None:
                c = {"id": "reto-" + secrets.token_hex(5), "fromId": viewer, "toId": target["id"],
                     "status": "pending", "createdAt": now}
                app.challenges.append(c)
            return 200, dict(challenges_view(viewer, now), challenge=challenge_view(c, now))
        if data.get("action") == "accept":
            c = next((c for c in app.challenges if c["id"] == data.get("id") and c["toId"] == viewer), None)
            if c is None:
                return app.error(404, "Ese desafío ya no existe.")
            if c["status"] == "pending":
                c["status"], c["roomCode"] = "accepted", new_room(c["fromId"], c["toId"])
            return 200, dict(challenges_view(viewer, now), challenge=challenge_view(c, now), roomCode=c["roomCode"])
        return app.error(400, "Acción desconocida.")

    # ---- tournaments ----
    def advance(t, now):
        """Decides matches (a withdrawal, or a duel won in its room), then the final and the champion."""
        if t["status"] != "running":
            return
        withdrawn = {e["id"] for e in t["entrants"] if e["withdrawn"]}
        for m in t["matches"]:
            if m.get("winnerId"):
                continue
            room = app.rooms[m["code"]]
            if m["hostId"] in withdrawn or m["guestId"] in withdrawn:
                m["winnerId"], m["result"] = m["guestId"] if m["hostId"] in withdrawn else m["hostId"], "Por retiro"
            elif finished(room, now):
                b = room["battle"]
                m["winnerId"] = room[b["winner"] + "Id"]
                m["result"] = f"{min(LIFE, b['dealt']['host'])}–{min(LIFE, b['dealt']['guest'])}"
            else:
                continue
            t["revision"] += 1
        if len(t["matches"]) == 2 and all(m.get("winnerId") for m in t["matches"]):
            host, guest = (m["winnerId"] for m in t["matches"])
            t["matches"].append({"label": "Final", "hostId": host, "guestId": guest,
                                 "code": new_room(host, guest, t["id"])})
            t["revision"] += 1
            advance(t, now)
        elif len(t["matches"]) == 3 and t["matches"][2].get("winnerId"):
            t["status"], t["championId"] = "completed", t["matches"][2]["winnerId"]
            t["revision"] += 1

    def notice(t):
        if t["status"] == "open":
            return f"Inscripción abierta · faltan {4 - len(t['entrants'])}." if len(t["entrants"]) < 4 \
                else "Copa completa · quien la creó puede iniciarla con los cuatro en línea."
        if t["status"] == "running":
            return "Final en juego." if len(t["matches"]) == 3 else "Semifinales en juego."
        return "Copa finalizada." if t["status"] == "completed" else "Copa cancelada."

    def tournament_view(t, now):
        entrants = [dict(trainer(app.accounts[e["id"]]), online=online(e["id"], now), withdrawn=e["withdrawn"])
                    for e in t["entrants"]]
        matches = []
        for m in t["matches"]:
            view = dict(m)
            if not m.get("winnerId") and app.rooms[m["code"]]["battle"]:
                view["result"] = "En juego"
            matches.append(view)
        view = {"id": t["id"], "name": t["name"], "ownerId": t["ownerId"], "status": t["status"],
                "revision": t["revision"], "entrants": entrants, "matches": matches, "notice": notice(t)}
        if t.get("championId"):
            view["championId"] = t["championId"]
        return view

    def tournaments_view(viewer, now):
        for t in app.tournaments:
            advance(t, now)
        return {"viewerId": viewer, "tournaments": [tournament_view(t, now) for t in reversed(app.tournaments[-20:])]}

    @app.route("GET", r"/api/tournaments", signed_in=True)
    def list_tournaments(req):
        seen(req)
        return 200, tournaments_view(req.account["id"], now_ms())

    @app.route("POST", r"/api/tournaments", signed_in=True)
    def act_tournament(req):
        seen(req)
        data, viewer, now = body(req), req.account["id"], now_ms()
        action = data.get("action")
        if action == "create":
            name = str(data.get("name") or "").strip()
            if not 3 <= len(name) <= 48:
                return app.error(400, "Escribe un nombre de 3 a 48 caracteres.")
            app.tournaments.append({"id": "copa-" + secrets.token_hex(4), "name": name, "ownerId": viewer,
                                    "status": "open", "revision": 1, "matches": [],
                                    "entrants": [{"id": viewer, "withdrawn": False}]})
            return 200, tournaments_view(viewer, now)
        t = next((t for t in app.tournaments if t["id"] == data.get("id")), None)
        if t is None:
            return app.error(404, "Ese torneo ya no existe.")
        advance(t, now)
        if "revision" in data and data.get("revision") != t["revision"]:
            return app.error(409, "El torneo cambió mientras tanto. Revisa la lista.")
        entry = next((e for e in t["entrants"] if e["id"] == viewer), None)
        if action == "join":
            if t["status"] != "open":
                return app.error(409, "La inscripción de este torneo está cerrada.")
            if entry:
                return app.error(409, "Ya estás inscrito.")
            if len(t["entrants"]) >= 4:
                return app.error(409, "El torneo ya tiene cuatro Elegidos.")
            t["entrants"].append({"id": viewer, "withdrawn": False})
        elif action == "start":
            if viewer != t["ownerId"]:
                return app.error(403, "Solo quien creó el torneo puede iniciarlo.")
            if t["status"] != "open":
                return app.error(409, "Este torneo ya comenzó o terminó.")
            if len(t["entrants"]) != 4 or not all(online(e["id"], now) for e in t["entrants"]):
                return app.error(409, "Solo inicia con los cuatro participantes en línea.")
            ids = [e["id"] for e in t["entrants"]]
            t["matches"] = [{"label": f"Semifinal {i + 1}", "hostId": ids[2 * i], "guestId": ids[2 * i + 1],
                             "code": new_room(ids[2 * i], ids[2 * i + 1], t["id"])} for i in range(2)]
            t["status"] = "running"
        elif action == "leave":
            if entry is None or entry["withdrawn"] or t["status"] not in ("open", "running"):
                return app.error(409, "No participas en este torneo.")
            if t["status"] == "open" and viewer == t["ownerId"]:
                t["status"] = "cancelled"
            elif t["status"] == "open":
                t["entrants"].remove(entry)
            else:
                entry["withdrawn"] = True
        else:
            return app.error(400, "Acción desconocida.")
        t["revision"] += 1
        advance(t, now)
        return 200, tournaments_view(viewer, now)

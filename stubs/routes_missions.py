"""Part of the stand-in for the game's server (not rebuilt): /api/missions.

GET answers the missions with their progress, computed from the account's stored state (the arena
battles in world.battles as BattleActivity records them, daily pulses, chat and bond), and the
aura of the last reward claimed. POST {action: "claim", id} claims a complete mission once, keeps
its aura as the account's aura and answers the same shape as GET.
"""
import server

MISSIONS = [
    ("primer-duelo", "Primer duelo", "Termina un combate en la arena.", 1, "battles",
     {"label": "Aura de Marea", "aura": "#4AA0FF"}),
    ("tres-victorias", "Tres victorias", "Gana tres combates en la arena.", 3, "wins",
     {"label": "Aura Solar", "aura": "#F7CA53"}),
    ("cinco-esquivas", "Cinco esquivas", "Esquiva cinco ataques rivales en tus combates.", 5, "dodges",
     {"label": "Aura de Bruma", "aura": "#B794F8"}),
    ("tres-pulsos", "Tres pulsos diarios", "Comparte el día con tu Noemon tres veces.", 3, "daily",
     {"label": "Aura Coral", "aura": "#FF9B8E"}),
    ("diez-mensajes", "Diez mensajes", "Habla diez veces con tu Noemon.", 10, "chat",
     {"label": "Aura de Hoja", "aura": "#74F298"}),
    ("vinculo-veinte", "Vínculo 20", "Lleva tu vínculo hasta 20.", 20, "bond",
     {"label": "Aura Prisma", "aura": "#FFE59E"}),
]


def _list(value):
    return [item for item in value if isinstance(item, dict)] if isinstance(value, list) else []


def measures(state):
    state = state if isinstance(state, dict) else {}
    world = state.get("world") if isinstance(state.get("world"), dict) else {}
    battles = _list(world.get("battles"))
    attacks = [a for b in battles for a in _list(b.get("attacks"))]
    bond = state.get("bond")
    return {
        "battles": len(battles),
        "wins": sum(1 for b in battles if b.get("winner") == "companion"),
        "dodges": sum(1 for a in attacks if a.get("actor") == "opponent" and a.get("dodged") is True),
        "daily": len(_list(state.get("daily"))),
        "chat": sum(1 for c in _list(state.get("chat")) if c.get("role") == "person"),
        "bond": bond if isinstance(bond, int) and not isinstance(bond, bool) else 0,
    }


def answer(account):
    kept = account.setdefault("missions", {"claimed": {}, "aura": None})
    values = measures(account.get("state"))
    missions = []
    for mission_id, title, detail, goal, measure, reward in MISSIONS:
        progress = max(0, min(goal, values[measure]))
        missions.append({"id": mission_id, "title": title, "detail": detail, "goal": goal,
                         "progress": progress, "complete": progress >= goal,
                         "claimed": mission_id in kept["claimed"],
                         "claimedAt": kept["claimed"].get(mission_id), "reward": dict(reward)})
    out = {"missions": missions, "claimed": len(kept["claimed"])}
    worn = next((m for m in MISSIONS if m[0] == kept["aura"]), None)
    if worn:
        out["aura"] = worn[5]["aura"]
        out["auraName"] = worn[5]["label"]
    return out


def register(app):
    @app.route("GET", r"/api/missions", signed_in=True)
    def missions(req):
        return 200, answer(req.account)

    @app.route("POST", r"/api/missions", signed_in=True)
    def claim(req):
        body = req.body if isinstance(req.body, dict) else {}
        if body.get("action") != "claim":
            return app.error(400, "Acción desconocida.")
        current = answer(req.account)
        mission = next((m for m in current["missions"] if m["id"] == body.get("id")), None)
        if mission is None:
            return app.error(404, "Esa misión no existe.")
        if mission["claimed"]:
            return app.error(409, "Ya reclamaste esta recompensa.")
        if not mission["complete"]:
            return app.error(409, "Esta misión aún no está completa.")
        kept = req.account["missions"]
        kept["claimed"][mission["id"]] = server.now_iso()
        kept["aura"] = mission["id"]
        return 200, answer(req.account)

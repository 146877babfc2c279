"""Part of the stand-in for the game's server (not rebuilt): /api/evolution.

GET answers the evolution status of the account's stored state (AdvancedForms' rules: next facet,
bond goal and days); POST evolves along a ready route ({from, path}) or fuses and unfuses
({action, from, recipe}), answering {evolved, state} with the new stored state.
"""
import json
from pathlib import Path

import server

ASSETS = Path(__file__).resolve().parent.parent / "src/main/assets"
LINEAGES = {l["id"]: l["forms"] for l in json.loads((ASSETS / "advanced-forms.json").read_text("utf-8"))["lineages"]}
PARTNER = {"muru": "bisel", "bisel": "muru", "trasto": "nimbo", "nimbo": "trasto"}
BASE_NAMES = {"muru": "Murumon", "bisel": "Biselmon", "trasto": "Trastomon", "nimbo": "Nimbomon"}


def next_form(companion, form):
    if form == "base":
        return "presence"
    if form in ("presence", "fuga"):
        return "legend"
    if companion not in LINEAGES:
        return "legend"
    return "mega" if form == "legend" else "ultra"


def goal(form):
    return {"ultra": 80, "mega": 48, "legend": 24}.get(form, 8)


def days(form):
    return {"ultra": 20, "mega": 10, "legend": 5}.get(form, 2)


def requirement(label, current, needed):
    return {"label": label, "current": current, "goal": needed, "met": current >= needed}


def routes(state, form):
    world = state.get("world") or {}
    wins = sum(1 for b in world.get("battles") or [] if b.get("winner") == "companion")
    talks = sum(1 for c in state.get("chat") or [] if c.get("role") == "person")
    step = days(form)
    paths = [
        ("historias", "Historias compartidas", [requirement("Días compartidos", len(state.get("daily") or []), step)], "Comparte tu día desde Vínculo."),
        ("cuidados", "Cuidados", [requirement("Alegría", int(state.get("joy", 0)), min(100, 80 + step)), requirement("Recuerdos", len(state.get("memories") or []), step)], "Cuida y comparte recuerdos."),
        ("amistad", "Amistad", [requirement("Mensajes", talks, step * 3)], "Habla con tu Noemon."),
        ("combates", "Combates", [requirement("Victorias en la arena", wins, step)], "Gana combates en la arena."),
    ]
    return [{"id": i, "title": t, "requirements": q, "ready": all(r["met"] for r in q), "hint": h} for i, t, q, h in paths]


def fusion(state):
    companion, form = state.get("companionId", "bisel"), state.get("form", "base")
    if companion not in LINEAGES:
        return None
    world = state.get("world") or {}
    wins = sum(1 for b in world.get("battles") or [] if b.get("winner") == "companion")
    rank = {"legend": 2, "mega": 3, "ultra": 4, "fusion": 5}.get(form, 0)
    needs = [requirement("Faceta Leyenda o superior", rank, 2), requirement("Victorias en la arena", wins, 3)]
    unlocked = all(r["met"] for r in needs) or form == "fusion"
    partner = PARTNER[companion]
    return {"id": companion + "-" + partner, "name": LINEAGES[companion]["fusion"]["name"], "partnerName": BASE_NAMES[partner],
            "unlocked": unlocked, "ready": unlocked and form != "fusion", "active": form == "fusion", "requirements": needs,
            "note": "La fusión es reversible: tu faceta original queda guardada."}


def status(state):
    companion, form = state.get("companionId", "bisel"), state.get("form", "base")
    target = next_form(companion, form)
    bond = int(state.get("bond", 1))
    complete = form == "ultra" or (form == "legend" and companion not in LINEAGES)
    return {"from": form, "to": target, "bond": bond, "bondGoal": goal(target), "bondReady": bond >= goal(target),
            "complete": complete, "paused": form == "fusion", "routes": [] if complete else routes(state, target),
            "fusion": fusion(state), "note": "Necesitas " + str(goal(target)) + " de vínculo y un camino completo."}


def register(app):
    @app.route("GET", r"/api/evolution", signed_in=True)
    def evolution_status(req):
        state = req.account.get("state")
        if not state:
            return app.error(404, "Tu cuenta todavía no tiene un vínculo guardado.")
        return 200, {"evolution": status(state)}

    @app.route("POST", r"/api/evolution", signed_in=True)
    def evolve(req):
        state, body = req.account.get("state"), req.body or {}
        if not state:
            return app.error(404, "Tu cuenta todavía no tiene un vínculo guardado.")
        form = state.get("form", "base")
        if body.get("from") != form:
            return app.error(409, "Tu faceta cambió; vuelve a abrir la ficha.")
        action = body.get("action")
        if action in ("fuse", "unfuse"):
            current = fusion(state)
            if current is None or body.get("recipe") != current["id"]:
                return app.error(400, "Esa fusión no existe.")
            if action == "fuse" and not current["ready"]:
                return app.error(409, "La fusión todavía no está desbloqueada.")
            if action == "unfuse" and not current["active"]:
                return app.error(409, "No hay una fusión activa.")
            target = "fusion" if action == "fuse" else state.get("fusionFrom", "legend")
            if action == "fuse":
                state["fusionFrom"] = form
        else:
            evolution = status(state)
            route = next((r for r in evolution["routes"] if r["id"] == body.get("path")), None)
            if evolution["complete"] or evolution["paused"] or route is None or not route["ready"] or not evolution["bondReady"]:
                return app.error(409, "Todavía no se cumple ese camino.")
            target = evolution["to"]
        state["form"] = target
        history = state.get("evolutionHistory") or []
        state["evolutionHistory"] = [{"companionId": state.get("companionId", "bisel"), "form": target, "from": form,
                                      "date": server.now_iso()}] + history
        return 200, {"evolved": True, "state": state}

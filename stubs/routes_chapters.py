"""Part of the stand-in for the game's server (not rebuilt): /api/chapters.

GET answers {discovered: [species ids]}, the expansion species (src/main/assets/expansion.json)
the account has met, worked out from its stored state on every request:
  - its own Noemon: state.companionId, or the companionId of an evolutionHistory entry;
  - an opponent of a stored battle: world.battles by opponentId ("chapter-<id>" or "<id>") or by
    opponentName, sharedBattleHistory by opponentName, a name being the species name or one of
    its three form names.
Ids come in the catalog's order; an account without state has discovered nothing.
"""
import json
from pathlib import Path

ASSETS = Path(__file__).resolve().parent.parent / "src/main/assets"
SPECIES = json.loads((ASSETS / "expansion.json").read_text("utf-8"))["species"]
NAMES = {s["id"]: {s["name"], *s.get("forms", [])} for s in SPECIES}


def objects(value):
    return [item for item in value if isinstance(item, dict)] if isinstance(value, list) else []


def discovered(state):
    if not isinstance(state, dict):
        return []
    met_ids = {state.get("companionId")}
    met_ids.update(entry.get("companionId") for entry in objects(state.get("evolutionHistory")))
    world = state.get("world") if isinstance(state.get("world"), dict) else {}
    battles = objects(world.get("battles"))
    for battle in battles:
        opponent = str(battle.get("opponentId") or "")
        met_ids.add(opponent[len("chapter-"):] if opponent.startswith("chapter-") else opponent)
    met_names = {b.get("opponentName") for b in battles + objects(state.get("sharedBattleHistory"))}
    return [s["id"] for s in SPECIES if s["id"] in met_ids or NAMES[s["id"]] & met_names]


def register(app):
    @app.route("GET", r"/api/chapters", signed_in=True)
    def chapters(req):
        return 200, {"discovered": discovered(req.account["state"])}

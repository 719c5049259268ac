#!/usr/bin/env python3
"""Stand-in for the vehicle server (not part of this project): a small working replacement.

HTTPS on localhost with the self-signed certificate that Maven makes (target/tls), Python's
standard library only. It reads a JSON data file (vehicles with token, plate and optional fleet
id, fleet invites, plans, loading tours, supply catalog, shipments, dispo routes, products,
dispo pairing secrets, the published app version) and keeps all state in memory while it runs.
Mails are written to an outbox folder (the data file's "outbox", else "outbox" beside it).

    python3 stubs/vehicle_server.py DATA.json [--port N] [--tls DIR]

The first line printed is the port; then the setup QR text of each vehicle, the invite links
and the Dispo pairing codes, then "Bereit.".
"""
import argparse, copy, http.server, json, os, re, secrets, ssl, sys, threading, time
from datetime import datetime, timezone
from email.message import EmailMessage

EMPTY = {"stock": [], "jobs": [], "active": None}
LOCK = threading.Lock()


class Failure(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def mail_plate(plate):
    return (plate or "").replace(" ", "").replace("-", "")


def plate_key(plate):
    return mail_plate((plate or "").strip()).upper()


class Store:
    def __init__(self, data, outbox):
        self.data = data
        self.outbox = outbox
        self.vehicles = []
        for given in data.get("vehicles", []):
            vehicle = copy.deepcopy(given)
            vehicle.setdefault("id", "")
            vehicle["tokens"] = [vehicle["token"]]
            vehicle.setdefault("revision", 0)
            vehicle["state"] = vehicle.get("state") or dict(copy.deepcopy(EMPTY), plate=vehicle.get("plate", ""))
            for key in ("plans", "tours", "shipments", "requests"):
                vehicle.setdefault(key, [])
            vehicle.setdefault("routes", {})
            for tour in vehicle["tours"]:
                for row in tour.get("rows", []):
                    row.setdefault("loaded", 0)
            self.vehicles.append(vehicle)
        self.invites = {(i["vehicle"], i["secret"]): False for i in data.get("invites", [])}
        self.dispo = {d["secret"]: {"plate": d["plate"], "scans": {}} for d in data.get("dispo", [])}
        self.sent_mails = set()
        self.load_answers = {}
        self.login_codes = {}

    # --- access -------------------------------------------------------------------------------
    def vehicle(self, fleet, token):
        for vehicle in self.vehicles:
            if (fleet is None or vehicle["id"] == fleet) and token in vehicle["tokens"]:
                return vehicle
        raise Failure(401, "Zugangsschlüssel ungültig.")

    # --- state --------------------------------------------------------------------------------
    def put_state(self, vehicle, body):
        state = body.get("state")
        if not isinstance(state, dict) or not isinstance(state.get("stock"), list) or not isinstance(state.get("jobs"), list):
            raise Failure(400, "Ungültiger Bestand.")
        if body.get("revision") != vehicle["revision"]:
            raise Failure(409, "Der Serverstand ist neuer. Bitte zuerst abgleichen.")
        if state == vehicle["state"]:
            return {"revision": vehicle["revision"]}
        vehicle["state"] = state
        vehicle["revision"] += 1
        return {"revision": vehicle["revision"]}

    # --- mail ---------------------------------------------------------------------------------
    def mail(self, vehicle, target):
        state = vehicle["state"]
        if target == "stock":
            plate = state.get("plate") or vehicle.get("plate", "")
            subject = "Fahrzeugbestand " + plate
            lines = [subject, "Stand: Revision %d" % vehicle["revision"], ""] + [item_line(i) for i in state.get("stock", [])]
        else:
            job = next((j for j in state.get("jobs", []) if j.get("id") == target), None)
            if job is None:
                raise Failure(404, "Kundenliste nicht gefunden.")
            if job.get("closed") is None:
                raise Failure(409, "Kundenliste ist noch offen.")
            plate = job.get("plate") or state.get("plate") or vehicle.get("plate", "")
            caption = job.get("customer", "") + (" · " + job["ticket"] if job.get("ticket") else "")
            subject = "Materialliste " + caption
            lines = [subject, "Kennzeichen: " + plate, "Adresse: " + job.get("address", ""),
                     "Termin: " + job.get("planned_for", ""), "Abgeschlossen: " + str(job.get("closed")), ""]
            lines += [item_line(i) for i in job.get("items", [])]
        profile = (state.get("mail_profiles") or {}).get(mail_plate(plate))
        if not profile or not profile.get("recipient"):
            raise Failure(409, "Kein E-Mail-Empfänger für " + plate + " hinterlegt.")
        key = (vehicle["token"], target, vehicle["revision"])
        if key in self.sent_mails:
            return {"status": "sent", "already_sent": True}
        message = EmailMessage()
        message["From"] = self.data.get("sender", "fahrzeugbestand@localhost")
        message["To"] = profile["recipient"]
        message["Subject"] = subject
        message.set_content("Im Anhang: " + subject)
        text = "\n".join(lines) + "\n"
        if profile.get("format") == "pdf":
            message.add_attachment(pdf(lines), maintype="application", subtype="pdf", filename="liste.pdf")
        else:
            message.add_attachment(text, subtype="plain", filename="liste.txt")
        os.makedirs(self.outbox, exist_ok=True)
        name = "%03d-%s.eml" % (len(os.listdir(self.outbox)) + 1, re.sub(r"[^A-Za-z0-9]", "", target)[:40])
        with open(os.path.join(self.outbox, name), "wb") as out:
            out.write(bytes(message))
        self.sent_mails.add(key)
        return {"status": "sent", "already_sent": False}

    # --- supply -------------------------------------------------------------------------------
    def reorder(self, vehicle, body):
        for request in vehicle["requests"]:
            if request["id"] == body.get("id"):
                return {"request": request}
        items = body.get("items")
        if not isinstance(body.get("id"), str) or not re.fullmatch(r"[a-f0-9]{32}", body["id"]) or not isinstance(items, list) or not items:
            raise Failure(400, "Ungültige Anforderung.")
        if len(items) > self.data.get("max_request_rows", 40):
            raise Failure(413, "Zu viele Positionen.")
        for item in items:
            if not isinstance(item, dict) or not isinstance(item.get("name"), str) or not 0 < len(item["name"].strip()) <= 320 \
                    or type(item.get("qty")) is not int or not 1 <= item["qty"] <= 10000 \
                    or len(str(item.get("code", ""))) > 256:
                raise Failure(400, "Ungültige Position.")
        note = body.get("note", "")
        if not isinstance(note, str) or len(note) > 500:
            raise Failure(400, "Ungültiger Hinweis.")
        request = {"id": body["id"], "items": items, "note": note, "status": "open",
                   "created": datetime.now(timezone.utc).isoformat(timespec="seconds")}
        vehicle["requests"].insert(0, request)
        return {"request": request}

    # --- loading ------------------------------------------------------------------------------
    def tour(self, vehicle, tour_id):
        for tour in vehicle["tours"]:
            if tour["id"] == tour_id:
                return tour
        raise Failure(404, "Tour unbekannt.")

    def tour_view(self, vehicle, tour):
        return {"id": tour["id"], "title": tour.get("title", ""), "checked": bool(tour.get("checked")),
                "plate": tour.get("plate") or vehicle.get("plate", ""), "rows": tour.get("rows", [])}

    @staticmethod
    def row_for(tour, code):
        hits = [r for r in tour.get("rows", []) if code and code in (r.get("code"), r.get("manufacturer"), r.get("serial"))]
        if not hits:
            raise Failure(404, "Code " + code + " steht nicht auf der Ladeliste.")
        if len(hits) > 1:
            raise Failure(409, "Code " + code + " passt zu mehreren Positionen.")
        return hits[0]

    def stock_in(self, vehicle, row, amount):
        stock = vehicle["state"].setdefault("stock", [])
        bulk = row.get("kind") == "bulk"
        existing = next((i for i in stock if i.get("code") == row["code"]), None)
        if existing is not None and bulk:
            existing["qty"] = existing.get("qty", 1) + amount
        elif existing is None:
            item = {"code": row["code"], "name": row.get("name", ""), "kind": "bulk" if bulk else "asset",
                    "manufacturer": "" if bulk else row.get("manufacturer", ""), "qty": amount}
            if row.get("serial") and not bulk:
                item["serial"] = row["serial"]
            stock.append(item)
        row["loaded"] = row.get("loaded", 0) + amount

    def confirm(self, vehicle, body):
        answer = self.load_answers.get(body.get("id"))
        if answer is not None:
            return answer
        tour = self.tour(vehicle, body.get("tour"))
        code = str(body.get("code", "")).strip()
        qty = body.get("qty")
        if type(qty) is not int or not 1 <= qty <= 10000:
            raise Failure(400, "Ungültige Menge.")
        whole = re.fullmatch(r"FZLOAD1:([a-f0-9]{32}):([a-f0-9]{32})", code)
        if whole:
            row = next((r for r in tour.get("rows", []) if whole.group(1) == tour["id"] and r.get("id") == whole.group(2)), None)
            if row is None:
                raise Failure(404, "Packlisten-Code gehört nicht zu dieser Tour.")
        else:
            row = self.row_for(tour, code)
        rest = row.get("qty", 0) - row.get("loaded", 0)
        if rest <= 0:
            answer = {"revision": vehicle["revision"], "name": row.get("name", ""), "already_loaded": True}
        else:
            amount = rest if whole else qty
            if amount > rest:
                raise Failure(409, "Mehr als die offene Menge (%d)." % rest)
            self.stock_in(vehicle, row, amount)
            vehicle["revision"] += 1
            answer = {"revision": vehicle["revision"], "name": row.get("name", ""), "already_loaded": False}
        self.load_answers[body.get("id")] = answer
        return answer

    def confirm_checked(self, vehicle, body):
        answer = self.load_answers.get(body.get("id"))
        if answer is not None:
            return answer
        tour = self.tour(vehicle, body.get("tour"))
        if not tour.get("checked"):
            raise Failure(400, "Keine Prüfladeliste.")
        if plate_key(body.get("plate")) != plate_key(tour.get("plate") or vehicle.get("plate", "")):
            raise Failure(403, "Prüfladeliste gehört zu einem anderen Fahrzeug.")
        counted = {}
        for scan in body.get("scans") or []:
            try:
                row = self.row_for(tour, str(scan.get("code", "")).strip())
            except Failure as failure:
                raise Failure(409, str(failure))
            counted[row["id"]] = counted.get(row["id"], 0) + int(scan.get("qty", 0))
        rows = tour.get("rows", [])
        if any(counted.get(r["id"], 0) != r.get("qty", 0) - r.get("loaded", 0) for r in rows) or not counted:
            raise Failure(409, "Die Scans passen nicht zur Prüfladeliste.")
        for row in rows:
            if counted.get(row["id"]):
                self.stock_in(vehicle, row, counted[row["id"]])
        vehicle["revision"] += 1
        answer = {"confirmed": sum(counted.values())}
        self.load_answers[body.get("id")] = answer
        return answer

    # --- fleet --------------------------------------------------------------------------------
    def redeem(self, origin, body):
        key = (body.get("vehicle"), body.get("invite"))
        if key not in self.invites or self.invites[key]:
            raise Failure(403, "Einladung ungültig, abgelaufen oder bereits verwendet.")
        vehicle = next((v for v in self.vehicles if v["id"] == key[0]), None)
        if vehicle is None:
            raise Failure(404, "Fahrzeug unbekannt.")
        self.invites[key] = True
        token = secrets.token_urlsafe(32)
        vehicle["tokens"].append(token)
        return {"url": origin + "/v/" + vehicle["id"], "token": token, "plate": vehicle.get("plate", "")}


def item_line(item):
    line = "%s × %s · %s" % (item.get("qty", 1), item.get("name", ""), item.get("code", ""))
    if item.get("serial"):
        line += " · S/N " + item["serial"]
    return line


def pdf(lines):
    """A plain one-font PDF whose text can be selected (Helvetica, WinAnsi), 50 lines a page."""
    def escape(text):
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    pages = [lines[i:i + 50] for i in range(0, max(len(lines), 1), 50)]
    objects = ["<< /Type /Catalog /Pages 2 0 R >>", None,
               "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"]
    kids = []
    for page in pages:
        stream = "BT /F1 11 Tf 50 800 Td 14 TL " + " ".join("(%s) '" % escape(l) for l in page) + " ET"
        data = stream.encode("cp1252", "replace")
        objects.append("<< /Length %d >>\nstream\n" % len(data) + data.decode("latin-1") + "\nendstream")
        objects.append("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents %d 0 R >>" % len(objects))
        kids.append("%d 0 R" % len(objects))
    objects[1] = "<< /Type /Pages /Kids [%s] /Count %d >>" % (" ".join(kids), len(kids))
    out = bytearray(b"%PDF-1.4\n")
    offsets = []
    for number, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += ("%d 0 obj\n" % number).encode() + body.encode("latin-1") + b"\nendobj\n"
    xref = len(out)
    out += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)).encode()
    out += "".join("%010d 00000 n \n" % o for o in offsets).encode()
    out += ("trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)).encode()
    return bytes(out)


class Handler(http.server.BaseHTTPRequestHandler):
    store = None

    def log_message(self, *args):
        pass

    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            return json.loads(raw) if raw else {}
        except ValueError:
            raise Failure(400, "Kein gültiges JSON.")

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def do_PUT(self):
        self.handle_call("PUT")

    def handle_call(self, method):
        try:
            with LOCK:
                status, body = 200, self.route(method)
        except Failure as failure:
            status, body = failure.status, {"error": str(failure)}
        self.answer(status, body)

    def route(self, method):
        store = self.store
        path, _, query = self.path.partition("?")
        origin = "https://" + self.headers.get("Host", "localhost")
        if method == "GET" and path == "/einladung/app-version.json":
            version = store.data.get("app_version")
            if not version:
                raise Failure(404, "Keine Version veröffentlicht.")
            return {"package": "de.tk.automaterial", "versionCode": version["versionCode"], "version": version["version"]}
        if method == "POST" and path == "/api/fleet/redeem":
            return store.redeem(origin, self.body())
        token = (self.headers.get("Authorization") or "")[len("Bearer "):]
        if method == "POST" and path == "/api/dispo/scan":
            pairing = store.dispo.get(token)
            if pairing is None:
                raise Failure(401, "Kopplung ungültig.")
            body = self.body()
            code = str(body.get("code", ""))
            if not code.strip() or len(code) > 256 or not isinstance(body.get("id"), str):
                raise Failure(400, "Ungültiger Scan.")
            pairing["scans"].setdefault(body["id"], code)
            return {"plate": pairing["plate"]}
        fleet = None
        vehicle_path = re.fullmatch(r"/v/([a-f0-9]{32})(/api/.*)", path)
        if vehicle_path:
            fleet, path = vehicle_path.group(1), vehicle_path.group(2)
        vehicle = store.vehicle(fleet, token)
        call = (method, path)
        if call == ("GET", "/api/revision"):
            return {"revision": vehicle["revision"]}
        if call == ("GET", "/api/state"):
            return {"revision": vehicle["revision"], "state": vehicle["state"]}
        if call == ("PUT", "/api/state"):
            return store.put_state(vehicle, self.body())
        if call == ("GET", "/api/plans"):
            return {"plans": vehicle["plans"]}
        if call == ("GET", "/api/dispo-route"):
            day = dict(p.split("=", 1) for p in query.split("&") if "=" in p).get("day", "")
            if not re.fullmatch(r"\d{4}-\d{2}-\d{2}", day):
                raise Failure(400, "Ungültiger Tag.")
            return {"day": day, "stops": vehicle["routes"].get(day, [])}
        if call == ("POST", "/api/product-lookup"):
            gtin = str(self.body().get("gtin", ""))
            if not re.fullmatch(r"\d{8,14}", gtin):
                raise Failure(400, "Ungültige Produktnummer.")
            product = store.data.get("products", {}).get(gtin.zfill(14)) or store.data.get("products", {}).get(gtin)
            if not product:
                return {"found": False, "maker": "", "model": "", "title": ""}
            return {"found": True, "maker": product.get("maker", ""), "model": product.get("model", ""), "title": product.get("title", "")}
        if method == "POST" and path.startswith("/api/mail/"):
            return store.mail(vehicle, path[len("/api/mail/"):])
        if call == ("POST", "/api/planung/login-code"):
            body = self.body()
            if not re.fullmatch(r"[A-HJ-NP-Z2-9]{8}", str(body.get("code", ""))) or not str(body.get("plate", "")).strip():
                raise Failure(400, "Ungültiger Code.")
            store.login_codes[body["code"]] = (body["plate"], time.time() + 300)
            return {"ok": True, "expires_in": 300}
        if call == ("GET", "/api/artikelkatalog"):
            return {"articles": store.data.get("catalog", [])}
        if call == ("GET", "/api/nachbestellungen"):
            return {"requests": vehicle["requests"]}
        if call == ("POST", "/api/nachbestellungen"):
            return store.reorder(vehicle, self.body())
        if call == ("GET", "/api/sendungen"):
            return {"shipments": vehicle["shipments"]}
        if call == ("GET", "/api/loading"):
            return {"tours": [{"id": t["id"], "title": t.get("title", ""),
                               "loaded": sum(min(r.get("loaded", 0), r.get("qty", 0)) for r in t.get("rows", [])),
                               "total": sum(r.get("qty", 0) for r in t.get("rows", []))} for t in vehicle["tours"]]}
        if method == "GET" and path.startswith("/api/loading/"):
            return store.tour_view(vehicle, store.tour(vehicle, path[len("/api/loading/"):]))
        if call == ("POST", "/api/loading/confirm"):
            return store.confirm(vehicle, self.body())
        if call == ("POST", "/api/loading/confirm-checked"):
            return store.confirm_checked(vehicle, self.body())
        raise Failure(404, "Unbekannter Aufruf.")


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the vehicle server")
    parser.add_argument("data")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--tls", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "target", "tls"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as source:
        data = json.load(source)
    outbox = data.get("outbox") or os.path.join(os.path.dirname(os.path.abspath(args.data)), "outbox")
    Handler.store = Store(data, outbox)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(args.tls, "cert.pem"), os.path.join(args.tls, "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    port = server.server_address[1]
    origin = "https://localhost:%d" % port
    print(port)
    for vehicle in Handler.store.vehicles:
        print("Einrichtungs-QR %s: FZSETUP1:%s%s#%s" % (vehicle.get("plate", ""), origin,
              "/v/" + vehicle["id"] if vehicle["id"] else "", vehicle["token"]))
    for vehicle, secret in Handler.store.invites:
        print("Einladung: %s/einladung/#%s.%s" % (origin, vehicle, secret))
    for secret in Handler.store.dispo:
        print("Dispo-Kopplung: FZDISPO1:%s#%s" % (origin, secret))
    print("Bereit.")
    sys.stdout.flush()
    server.serve_forever()


if __name__ == "__main__":
    main()

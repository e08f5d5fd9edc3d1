#!/usr/bin/env python3
"""Stand-in for the Supabase server, which can't be had here: a small working replacement for
exactly the calls the app makes.

- auth: password and refresh-token grants against the seed's users, and auth/v1/user
- REST: select with eq. filters, select, order, limit and offset over the seed's tables, and
  insert returning the row
- storage: upload of an object's bytes under the storage folder

Every call but the token grant needs a valid bearer token, else 401.

Usage: supabase_stub.py PORT SEED_JSON STORAGE_DIR   (binds to 127.0.0.1)
"""
import json
import os
import secrets
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

TOKEN_SECONDS = 3600
LOCK = threading.Lock()


class State:
    def __init__(self, seed_path, storage_dir):
        with open(seed_path, encoding="utf-8") as f:
            seed = json.load(f)
        self.users = seed.get("users", [])
        self.tables = seed.get("tables", {})
        self.storage_dir = storage_dir
        self.access = {}   # access token -> (user, expires_at)
        self.refresh = {}  # refresh token -> user

    def session(self, user):
        access, refresh = secrets.token_hex(24), secrets.token_hex(24)
        expires_at = int(time.time()) + TOKEN_SECONDS
        self.access[access] = (user, expires_at)
        self.refresh[refresh] = user
        return {"access_token": access, "token_type": "bearer", "expires_in": TOKEN_SECONDS,
                "expires_at": expires_at, "refresh_token": refresh,
                "user": {"id": user["id"], "email": user["email"]}}


def matches(row, filters):
    for column, value in filters:
        if str(row.get(column)) != value and not (row.get(column) is None and value == "null"):
            return False
    return True


def sort_key(value):
    return (value is None, value if isinstance(value, (int, float)) else str(value))


class Handler(BaseHTTPRequestHandler):
    state = None

    def log_message(self, fmt, *args):
        pass

    def reply(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def user(self):
        auth = self.headers.get("Authorization", "")
        entry = self.state.access.get(auth[7:] if auth.startswith("Bearer ") else "")
        if entry is None or entry[1] < time.time():
            self.reply(401, {"message": "Invalid or expired JWT", "code": "401"})
            return None
        return entry[0]

    def do_GET(self):
        url = urlsplit(self.path)
        with LOCK:
            user = self.user()
            if user is None:
                return
            if url.path == "/auth/v1/user":
                return self.reply(200, {"id": user["id"], "email": user["email"]})
            if not url.path.startswith("/rest/v1/"):
                return self.reply(404, {"message": "Not found: " + url.path})
            table = url.path[len("/rest/v1/"):]
            if table not in self.state.tables:
                return self.reply(404, {"message": 'relation "public.%s" does not exist' % table})
            params = parse_qsl(url.query, keep_blank_values=True)
            filters, columns, order, limit, offset = [], "*", None, None, 0
            for key, value in params:
                if key == "select":
                    columns = value
                elif key == "order":
                    order = value
                elif key == "limit":
                    limit = int(value)
                elif key == "offset":
                    offset = int(value)
                elif value.startswith("eq."):
                    filters.append((key, value[3:]))
                else:
                    return self.reply(400, {"message": "Unsupported filter: %s=%s" % (key, value)})
            rows = [r for r in self.state.tables[table] if matches(r, filters)]
            if order:
                for part in reversed(order.split(",")):
                    column, _, direction = part.partition(".")
                    rows.sort(key=lambda r: sort_key(r.get(column)), reverse=direction.startswith("desc"))
            rows = rows[offset:] if limit is None else rows[offset:offset + limit]
            if columns != "*":
                names = [c.strip() for c in columns.split(",")]
                rows = [{n: r.get(n) for n in names} for r in rows]
            self.reply(200, rows)

    def do_POST(self):
        url = urlsplit(self.path)
        data = self.body()
        with LOCK:
            if url.path == "/auth/v1/token":
                return self.token(dict(parse_qsl(url.query)).get("grant_type"), data)
            user = self.user()
            if user is None:
                return
            if url.path.startswith("/rest/v1/"):
                return self.insert(url.path[len("/rest/v1/"):], data)
            if url.path.startswith("/storage/v1/object/"):
                return self.upload(unquote(url.path[len("/storage/v1/object/"):]), data)
            self.reply(404, {"message": "Not found: " + url.path})

    do_PUT = do_POST

    def token(self, grant, data):
        if not self.headers.get("apikey"):
            return self.reply(401, {"message": "No API key found in request"})
        try:
            body = json.loads(data or b"{}")
        except ValueError:
            return self.reply(400, {"error": "invalid_request", "error_description": "Body is not JSON"})
        if grant == "password":
            email, password = body.get("email") or "", body.get("password") or ""
            if not email or not password:
                return self.reply(400, {"error": "invalid_request", "error_description": "Missing email or password"})
            for user in self.state.users:
                if user["email"].lower() == email.lower() and user["password"] == password:
                    return self.reply(200, self.state.session(user))
            return self.reply(400, {"error": "invalid_grant", "error_description": "Invalid login credentials"})
        if grant == "refresh_token":
            user = self.state.refresh.pop(body.get("refresh_token") or "", None)
            if user is None:
                return self.reply(400, {"error": "invalid_grant", "error_description": "Invalid Refresh Token"})
            return self.reply(200, self.state.session(user))
        self.reply(400, {"error": "unsupported_grant_type", "error_description": "Unsupported grant type"})

    def insert(self, table, data):
        try:
            payload = json.loads(data)
        except ValueError:
            return self.reply(400, {"message": "Body is not JSON"})
        rows = payload if isinstance(payload, list) else [payload]
        inserted = []
        for row in rows:
            row = dict(row)
            row.setdefault("id", str(uuid.uuid4()))
            row.setdefault("created_at", time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()))
            self.state.tables.setdefault(table, []).append(row)
            inserted.append(row)
        prefer = self.headers.get("Prefer", "")
        if "return=representation" in prefer:
            return self.reply(201, inserted)
        self.send_response(201)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def upload(self, key, data):
        bucket, _, path = key.partition("/")
        parts = [p for p in path.split("/") if p]
        if not bucket or not parts or any(p in (".", "..") for p in parts + [bucket]):
            return self.reply(400, {"statusCode": "400", "error": "InvalidKey", "message": "Invalid key: " + key})
        target = os.path.join(self.state.storage_dir, bucket, *parts)
        upsert = self.headers.get("x-upsert", "").lower() == "true"
        if os.path.exists(target) and not upsert:
            return self.reply(400, {"statusCode": "409", "error": "Duplicate", "message": "The resource already exists"})
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, "wb") as f:
            f.write(data)
        self.reply(200, {"Key": bucket + "/" + "/".join(parts), "Id": str(uuid.uuid4())})


def main():
    if len(sys.argv) != 4:
        sys.exit(__doc__)
    port, seed, storage = int(sys.argv[1]), sys.argv[2], sys.argv[3]
    Handler.state = State(seed, storage)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("supabase stub listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

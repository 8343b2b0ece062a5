#!/usr/bin/env python3
"""A plain stand-in for the Calrorel orchestration server, which can't be had here; not the real server.

It lets the agent run for real: it queues the processes it is given, zips the service folder that a
process names, computes the md5 of that zip, and records what the agent sends. Python 3 standard
library only.

    python3 stubs/calrorel_server.py --port 8080 --u USER --p PASS --services DIR [--cert FILE --key FILE]

--port 0 takes a free port; the first line on stdout is "listening on PORT". Every answer is JSON
{"status": "success", "data": ...}. The agent's endpoints need Basic auth USER:PASS, else 401; the
control endpoints under /stub/ need none:
    POST /stub/processes                 queue a process (JSON: agent, service_id, and any process field)
    POST /stub/processes/ID/terminate    list the process as terminated for its agent
    GET  /stub/processes/ID              its state, log, output properties and number of downloads
    GET  /stub/agents/NAME               what that agent posted (login and logout name no agent: counted for all)
"""
import argparse
import base64
import hashlib
import io
import json
import os
import re
import ssl
import threading
import uuid
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
processes = {}  # id -> {"process", "agent", "state", "running", "log", "output", "downloads", "zip"}
queues = {}  # agent name -> {"inqueue": [ids], "terminated": [ids]}
agents = {}  # agent name -> {"properties", "online", "offline"}
counts = {"logins": 0, "logouts": 0}


def zip_service(folder):
    """The folder's files at the zip's root, in a fixed order and with fixed times, so that the same
    folder always gives the same md5."""
    data = io.BytesIO()
    with zipfile.ZipFile(data, "w", zipfile.ZIP_DEFLATED) as archive:
        for root, dirs, files in sorted(os.walk(folder)):
            dirs.sort()
            for name in sorted(files):
                path = os.path.join(root, name)
                info = zipfile.ZipInfo(os.path.relpath(path, folder), (1980, 1, 1, 0, 0, 0))
                info.external_attr = (os.stat(path).st_mode & 0o777) << 16
                with open(path, "rb") as source:
                    archive.writestr(info, source.read(), zipfile.ZIP_DEFLATED)
    return data.getvalue()


def queue_of(agent):
    return queues.setdefault(agent, {"inqueue": [], "terminated": []})


def agent_of(name):
    return agents.setdefault(name, {"properties": {}, "online": [], "offline": 0})


def hand_out(agent, kind):
    """The agent's in-queue or terminated processes, each handed out once."""
    queue = queue_of(agent)
    ids, queue[kind] = queue[kind], []
    for pid in ids:
        if kind == "inqueue":
            processes[pid]["state"] = "inprocess"
            processes[pid]["running"] = True
    return [processes[pid]["process"] for pid in ids]


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def answer(self, code, data=None, message=None):
        body = {"status": "success", "data": data} if code < 400 else {"status": "error", "message": message}
        self.send_bytes(code, json.dumps(body).encode(), "application/json")

    def send_bytes(self, code, payload, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(payload)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length)) if length else {}

    def authorized(self):
        return self.headers.get("Authorization") == "Basic " + self.server.credentials

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        path = self.path.split("?")[0]
        stub = path.startswith("/stub/")
        if not stub and not self.authorized():
            return self.answer(401, message="unauthorized")
        body = self.body() if method == "POST" else None
        with lock:
            for pattern, handler in (ROUTES_STUB if stub else ROUTES)[method]:
                match = re.fullmatch(pattern, path)
                if match:
                    return handler(self, body, *match.groups())
        self.answer(404, message="no such endpoint: %s %s" % (method, path))

    # the agent's endpoints

    def login(self, body):
        counts["logins"] += 1
        self.answer(200)

    def logout(self, body):
        counts["logouts"] += 1
        self.answer(200)

    def properties(self, body, name):
        agent_of(name)["properties"].update(body)
        self.answer(200)

    def online(self, body, name):
        agent_of(name)["online"].append(body)
        self.answer(200)

    def offline(self, body, name):
        agent_of(name)["offline"] += 1
        self.answer(200)

    def all_processes(self, body, name):
        self.answer(200, {"inqueue": hand_out(name, "inqueue"), "terminated": hand_out(name, "terminated")})

    def some_processes(self, body, kind, name):
        if kind == "inprocess":
            return self.answer(200, [p["process"] for p in processes.values() if p["agent"] == name and p["running"]])
        self.answer(200, hand_out(name, kind))

    def action(self, body, pid):
        process = processes.get(pid)
        if process is None or process["zip"] is None:
            return self.answer(404, message="no action for process %s" % pid)
        process["downloads"] += 1
        self.send_bytes(200, process["zip"], "application/zip")

    def log(self, body, pid):
        self.known(pid, lambda p: p["log"].extend(body.get("data") or []))

    def output(self, body, pid):
        self.known(pid, lambda p: p["output"].update(body))

    def end(self, body, pid, status):
        self.known(pid, lambda p: p.update(state=status, running=False))

    def known(self, pid, change):
        if pid not in processes:
            return self.answer(404, message="no process %s" % pid)
        change(processes[pid])
        self.answer(200)

    # the control endpoints

    def queue(self, body):
        process = dict(body)
        pid = str(process.setdefault("id", uuid.uuid4().hex))
        folder = os.path.join(self.server.services, str(process.get("service_id")))
        action = zip_service(folder) if os.path.isdir(folder) else None
        process.setdefault("action_md5", hashlib.md5(action).hexdigest() if action is not None else "")
        processes[pid] = {"process": process, "agent": process.get("agent"), "state": "inqueue", "running": False,
                          "log": [], "output": {}, "downloads": 0, "zip": action}
        queue_of(process.get("agent"))["inqueue"].append(pid)
        self.answer(200, {"id": pid})

    def terminate(self, body, pid):
        process = processes.get(pid)
        if process is None:
            return self.answer(404, message="no process %s" % pid)
        queue = queue_of(process["agent"])
        if pid in queue["inqueue"]:
            queue["inqueue"].remove(pid)
        queue["terminated"].append(pid)
        process["state"] = "terminate_pending"
        self.answer(200, {"id": pid})

    def show_process(self, body, pid):
        process = processes.get(pid)
        if process is None:
            return self.answer(404, message="no process %s" % pid)
        self.answer(200, {"id": pid, "state": process["state"], "log": process["log"],
                          "output": process["output"], "downloads": process["downloads"]})

    def show_agent(self, body, name):
        self.answer(200, dict(agent_of(name), **counts))


ROUTES = {
    "GET": [
        (r"/processes/all/([^/]+)", Handler.all_processes),
        (r"/processes/(inqueue|terminated|inprocess)/([^/]+)", Handler.some_processes),
        (r"/processes/([^/]+)/action", Handler.action),
    ],
    "POST": [
        (r"/login", Handler.login),
        (r"/logout", Handler.logout),
        (r"/agents/([^/]+)/properties", Handler.properties),
        (r"/agents/([^/]+)/online", Handler.online),
        (r"/agents/([^/]+)/offline", Handler.offline),
        (r"/processes/([^/]+)/log", Handler.log),
        (r"/processes/([^/]+)/output/?", Handler.output),
        (r"/processes/([^/]+)/end/([^/]+)", Handler.end),
    ],
}
ROUTES_STUB = {
    "GET": [
        (r"/stub/processes/([^/]+)", Handler.show_process),
        (r"/stub/agents/([^/]+)", Handler.show_agent),
    ],
    "POST": [
        (r"/stub/processes", Handler.queue),
        (r"/stub/processes/([^/]+)/terminate", Handler.terminate),
    ],
}


def main():
    parser = argparse.ArgumentParser(description="stand-in Calrorel server")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--u", required=True)
    parser.add_argument("--p", required=True)
    parser.add_argument("--services", required=True)
    parser.add_argument("--cert")
    parser.add_argument("--key")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.credentials = base64.b64encode(("%s:%s" % (args.u, args.p)).encode()).decode()
    server.services = args.services
    if args.cert:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(args.cert, args.key)
        server.socket = context.wrap_socket(server.socket, server_side=True)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

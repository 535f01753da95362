#!/usr/bin/env python3
"""Stand-in for GuardianQuiz's two servers, run on this machine to try the app (not the real ones).

- Quiz bank: GET /quiz/<tier>.txt answers stubs/quiz/<tier>.txt (question line, answer line), 404
  for a tier it lacks.
- Membership server: it stands in for a licence server, so it always refuses. POST /api/check and
  /api/register (form field device) answer a JSON status; a registered device is never in trial nor
  a member, so canUse is false. POST /api/activate refuses every card with a message.

The app keeps its own server addresses and reaches this one as its HTTP proxy
(-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so a request line holds the absolute URL, with
a tier name as raw UTF-8 bytes. Usage: python3 stubs/server.py [PORT]   (default 8765)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

QUIZ_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "quiz")
registered = set()


class Handler(BaseHTTPRequestHandler):
    def path_name(self):
        # http.server reads the request line as Latin-1: take the bytes back and read them as UTF-8.
        return unquote(urlsplit(self.path).path.encode("latin-1").decode("utf-8"))

    def answer(self, code, body, kind):
        data = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = self.path_name()
        name = os.path.basename(path)
        file = os.path.join(QUIZ_DIR, name)
        if path.startswith("/quiz/") and name.endswith(".txt") and os.path.isfile(file):
            with open(file, encoding="utf-8") as f:
                self.answer(200, f.read(), "text/plain")
        else:
            self.answer(404, "no such tier\n", "text/plain")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = parse_qs(self.rfile.read(length).decode("utf-8"))
        device = form.get("device", [""])[0]
        call = self.path_name().rsplit("/", 1)[-1]
        if call == "activate":
            body = {"ok": False, "msg": "卡密无效或已被使用"}
        elif call in ("check", "register"):
            if call == "register" and device:
                registered.add(device)
            body = {"registered": device in registered, "canUse": False, "isMember": False,
                    "memberExpire": 0, "inTrial": False, "trialEnd": 0}
        else:
            return self.answer(404, "{}", "application/json")
        self.answer(200, json.dumps(body, ensure_ascii=False), "application/json")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print(f"stand-in server on 127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

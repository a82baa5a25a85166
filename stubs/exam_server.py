#!/usr/bin/env python3
"""Stand-in for the exam server (a Laravel-style API), which cannot be had here.
Serves the calls of shared/api.md on localhost, state in memory: python3 stubs/exam_server.py [port]"""
import base64, itertools, json, re, secrets, sys, time
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import quote, unquote

STUDENTS = {"budi": ("Budi Santoso", "rahasia123"), "siti": ("Siti Aminah", "siti2024")}


def exam(exam_id, title, subject, teacher, minutes, questions):
    # questions: (text, [options], index of the right option); ids follow from the exam's id
    return {"id": exam_id, "title": title, "duration_minutes": minutes,
            "subject": {"id": exam_id, "name": subject}, "teacher": {"id": exam_id, "name": teacher},
            "questions": [{"id": exam_id * 10 + q, "question_text": text, "right": exam_id * 100 + q * 10 + right,
                           "options": [{"id": exam_id * 100 + q * 10 + o, "question_id": exam_id * 10 + q,
                                        "option_text": option} for o, option in enumerate(options)]}
                          for q, (text, options, right) in enumerate(questions)]}


EXAMS = {e["id"]: e for e in [
    exam(1, "Ulangan Harian Matematika", "Matematika", "Pak Joko Widodo", 30, [
        ("Berapakah hasil dari 7 x 8?", ["54", "56", "64", "48"], 1),
        ("Berapakah akar kuadrat dari 81?", ["8", "9", "7"], 1),
        ("Berapakah 15 + 27?", ["42", "32", "43", "41"], 0)]),
    exam(2, "Ujian Tengah Semester IPA", "Ilmu Pengetahuan Alam", "Bu Sri Wahyuni", 45, [
        ("Planet terdekat dengan Matahari adalah?", ["Venus", "Bumi", "Merkurius", "Mars"], 2),
        ("Air mendidih pada suhu berapa derajat Celsius?", ["90", "100", "120"], 1),
        ("Tumbuhan membuat makanan melalui proses?", ["Respirasi", "Fotosintesis", "Transpirasi"], 1)])]}
TOKENS, SESSIONS, ATTEMPTS, ANSWER_IDS = set(), {}, {}, itertools.count(1)


def attempt_json(attempt):
    return {"id": attempt["id"], "status": attempt["status"], "score": attempt["score"]}


def attempt_of(e, username):
    return next((a for a in ATTEMPTS.values() if a["exam_id"] == e["id"] and a["username"] == username), None)


def exam_json(e, username):
    attempt = attempt_of(e, username)
    return {k: e[k] for k in ("id", "title", "duration_minutes", "subject", "teacher")} | {
        "attempt": attempt_json(attempt) if attempt else None}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body=None, cookies=()):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(code)
        for name, value in cookies:
            self.send_header("Set-Cookie", f"{name}={value}; Path=/; SameSite=Lax")
        if body is not None:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        cookies = {k: v.value for k, v in SimpleCookie(self.headers.get("Cookie", "")).items()}
        path = self.path.split("?")[0].strip("/")
        if method == "GET" and path == "sanctum/csrf-cookie":
            token = base64.b64encode(secrets.token_bytes(30)).decode()
            TOKENS.add(token)
            return self.reply(204, cookies=[("XSRF-TOKEN", quote(token, safe=""))])
        token = unquote(cookies.get("XSRF-TOKEN", ""))
        if method == "POST" and (token not in TOKENS or self.headers.get("X-XSRF-TOKEN") != token):
            return self.reply(419, {"message": "CSRF token mismatch."})
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        if method == "POST" and path == "login":
            student = STUDENTS.get(body.get("username"))
            if not student or student[1] != body.get("password"):
                return self.reply(422, {"success": False, "errors": {"username": ["Username atau kata sandi salah."]}})
            session = secrets.token_hex(20)
            SESSIONS[session] = body["username"]
            return self.reply(200, {"success": True, "user": {"name": student[0], "username": body["username"]}},
                              [("cbt_session", session)])
        if not path.startswith("api/"):
            return self.reply(404, {"message": "Not Found"})
        username = SESSIONS.get(cookies.get("cbt_session"))
        if username is None:
            return self.reply(401, {"message": "Unauthenticated."})
        if method == "GET" and path == "api/exams":
            return self.reply(200, {"success": True, "data": [exam_json(e, username) for e in EXAMS.values()]})
        match = re.fullmatch(r"api/(exams|attempts)/(\d+)/(start|answers|finish)", path)
        if method != "POST" or not match:
            return self.reply(404, {"message": "Not Found"})
        kind, number, action = match[1], int(match[2]), match[3]
        if kind == "exams" and action == "start" and number in EXAMS:
            return self.start(EXAMS[number], username)
        attempt = ATTEMPTS.get(number)
        if kind != "attempts" or action == "start" or not attempt or attempt["username"] != username:
            return self.reply(404, {"message": "Not Found"})
        if attempt["status"] == "completed":
            return self.reply(422, {"success": False, "message": "Ujian ini sudah diselesaikan."})
        questions = {q["id"]: q for q in EXAMS[attempt["exam_id"]]["questions"]}
        if action == "answers":
            question = questions.get(body.get("question_id"))
            if not question or body.get("option_id") not in [o["id"] for o in question["options"]]:
                return self.reply(422, {"success": False, "message": "Jawaban tidak valid."})
            old = attempt["answers"].get(question["id"])
            attempt["answers"][question["id"]] = {"id": old["id"] if old else next(ANSWER_IDS),
                                                  "question_id": question["id"],
                                                  "option_id": body["option_id"], "answer_text": None}
            return self.reply(200, {"success": True})
        right = sum(questions[q]["right"] == a["option_id"] for q, a in attempt["answers"].items())
        attempt.update(status="completed", score=round(100 * right / len(questions), 2))
        return self.reply(200, {"success": True, "attempt": attempt_json(attempt)})

    def start(self, e, username):
        attempt = attempt_of(e, username)
        if attempt and attempt["status"] == "completed":
            return self.reply(200, {"success": False, "message": "Anda sudah menyelesaikan ujian ini."})
        if not attempt:
            attempt = {"id": len(ATTEMPTS) + 1, "exam_id": e["id"], "username": username,
                       "status": "in_progress", "score": None, "began": time.time(), "answers": {}}
            ATTEMPTS[attempt["id"]] = attempt
        return self.reply(200, {
            "success": True, "attempt": attempt_json(attempt), "exam": exam_json(e, username),
            "questions": [{k: q[k] for k in ("id", "question_text", "options")} for q in e["questions"]],
            "answers": list(attempt["answers"].values()),
            "remaining_seconds": max(0.0, e["duration_minutes"] * 60 - (time.time() - attempt["began"]))})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    print(f"Exam stand-in on http://localhost:{port}/")
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

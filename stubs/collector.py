#!/usr/bin/env python3
"""Stand-in for the collection server, which can't be had here.

Takes the batches that GuruRepository posts ({"events": [...]}), prints each event it received,
and answers 200 with the count taken, or 400 when the body is no such batch.
Start: python3 stubs/collector.py [port]   (listens on 127.0.0.1, port 8080 by default)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Collector(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            events = json.loads(body)["events"]
            if not isinstance(events, list):
                raise ValueError("events is not a list")
        except (ValueError, KeyError, TypeError) as e:
            return self.answer(400, {"error": str(e)})
        for event in events:
            print(f"{self.path} {event.get('event')} {json.dumps(event.get('params'))}", flush=True)
        self.answer(200, {"received": len(events)})

    def answer(self, code, data):
        payload = json.dumps(data).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"collector listening on http://127.0.0.1:{port}/", flush=True)
    HTTPServer(("127.0.0.1", port), Collector).serve_forever()

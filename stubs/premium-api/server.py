#!/usr/bin/env python3
"""Stand-in for the premium subscription API (/api/v1/premium/...): a licence server's stand-in, which
always refuses. It serves HTTPS on localhost at the given port and answers every request with 403.

Usage: server.py <folder> <port>. Its certificate (for localhost) is made when it starts with openssl, unless
the folder already holds one, and put in <folder>/truststore.p12 (PKCS12, password changeit) with keytool,
for the JVM that runs the app to trust. It prints "ready" once it listens.
"""
import http.server
import os
import ssl
import subprocess
import sys

folder, port = sys.argv[1], int(sys.argv[2])
os.makedirs(folder, exist_ok=True)
key, cert, store = (os.path.join(folder, name) for name in ("key.pem", "cert.pem", "truststore.p12"))
if not os.path.exists(store):
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
                    "-days", "30", "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost"],
                   check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "premium-api", "-file", cert,
                    "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)


class Refuse(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def refuse(self):
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        body = b'{"error":"subscription_required"}'
        self.send_response(403)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_DELETE = refuse

    def log_message(self, *args):
        pass


server = http.server.ThreadingHTTPServer(("localhost", port), Refuse)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
print("ready", flush=True)
server.serve_forever()

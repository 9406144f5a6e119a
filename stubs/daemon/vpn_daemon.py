#!/usr/bin/env python3
"""Stand-in for Android's native OpenVPN and IKEv2 programs (libopenvpn.so, libikev2.so), which
no registry serves and which would need a TUN device. Started as `<name> --config <file>`, it
reads the config, connects to the "management <path> unix" socket it names and speaks the
management protocol as the SDK's ManagementConnection reads it: hold, credentials, the tunnel
requests (each waiting for its needok), the states on the way to CONNECTED, byte counts while
connected, and EXITING on "signal SIGINT". It writes what it does to the config's "log" file.
It moves no packets and passes no file descriptors.
"""
import os
import shlex
import socket
import sys
import threading
import time

TUN_ADDRESS = "10.8.0.2"


def read_config(path):
    config = {}
    with open(path) as f:
        for line in f:
            words = line.split()
            if words and not words[0].startswith(("#", "<", "-")):
                config.setdefault(words[0], words[1:])
    return config


class Daemon:
    def __init__(self, config_path):
        self.config = read_config(config_path)
        self.log_file = open(self.config.get("log", [os.devnull])[0], "a")
        self.name = os.path.basename(sys.argv[0])
        self.sock = None
        self.buffer = b""
        self.lock = threading.Lock()
        self.connected = False
        self.bytecount_interval = 0
        self.bytes_in = 0
        self.bytes_out = 0

    def log(self, text):
        self.log_file.write(time.strftime("%Y-%m-%d %H:%M:%S ") + text + "\n")
        self.log_file.flush()

    def send(self, line):
        with self.lock:
            self.sock.sendall((line + "\n").encode())

    def state(self, name, detail=""):
        self.send(">STATE:%d,%s,%s" % (time.time(), name, detail))
        self.log("state " + name)

    def read_line(self):
        while b"\n" not in self.buffer:
            data = self.sock.recv(4096)
            if not data:
                raise EOFError("management socket closed")
            self.buffer += data
        line, self.buffer = self.buffer.split(b"\n", 1)
        return line.decode().strip()

    def wait_for(self, prefix):
        """Reads commands until one starts with prefix; answers the others as they come."""
        while True:
            line = self.read_line()
            if line.startswith(prefix):
                return line
            self.command(line)

    def command(self, line):
        if line == "signal SIGINT":
            self.log("SIGINT received, exiting")
            self.state("EXITING", "SIGINT,,")
            self.sock.close()
            sys.exit(0)
        elif line == "state":
            self.send("%d,%s,SUCCESS,%s,," % (time.time(), "CONNECTED" if self.connected else "WAIT", TUN_ADDRESS))
            self.send("END")
        elif line.startswith("bytecount "):
            self.bytecount_interval = int(line.split()[1])
        elif line:
            self.log("management command: " + line)

    def need_ok(self, request, data):
        self.send(">NEED-OK:Need '%s' confirmation MSG:%s" % (request, data))
        answer = self.wait_for("needok " + request)
        self.log("%s %s: %s" % (request, data, answer.split(" ", 2)[2]))
        return answer.split(" ", 2)[2]

    def count_bytes(self):
        while True:
            time.sleep(max(self.bytecount_interval, 1))
            if self.connected and self.bytecount_interval > 0:
                self.bytes_in += 4096
                self.bytes_out += 1024
                self.send(">BYTECOUNT:%d,%d" % (self.bytes_in, self.bytes_out))

    def run(self):
        management = self.config["management"][0]
        remote = self.config.get("remote", ["", ""])
        self.log("%s starting, remote %s port %s proto %s" % (self.name, remote[0], remote[1], self.config.get("proto", [""])[0]))
        # Connecting from the socket's own folder keeps the path short enough for a Unix socket.
        os.chdir(os.path.dirname(management))
        self.sock = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
        self.sock.connect(os.path.basename(management))

        self.send(">HOLD:Waiting for hold release:0")
        self.wait_for("hold release")
        self.send(">PASSWORD:Need 'Auth' username/password")
        # Arguments are read as the management interface reads them: quoted, with \\ and \" escaped.
        user = shlex.split(self.wait_for('username "Auth" '))[2]
        password = shlex.split(self.wait_for('password "Auth" '))[2]
        self.log("credentials sent for user %s, password of %d characters" % (user, len(password)))
        self.state("WAIT")

        octets = remote[0].split(".")
        if len(octets) != 4 or octets[0] != "127" or not all(o.isdigit() for o in octets):
            self.log("RESOLVE: Cannot resolve host address: " + remote[0])
            self.state("EXITING", "init_instance,,")
            # The SDK reads the exit reason from this state when the exit comes: give it time to.
            time.sleep(2)
            sys.exit(1)

        self.state("GET_CONFIG")
        self.state("ASSIGN_IP", "," + TUN_ADDRESS)
        self.need_ok("IFCONFIG", TUN_ADDRESS + " 255.255.255.0 1500")
        self.need_ok("ROUTE", "0.0.0.0 0.0.0.0")
        self.need_ok("DNSSERVER", "10.8.0.1")
        self.state("ADD_ROUTES")
        if self.need_ok("PERSIST_TUN_ACTION", "tun") != "NOACTION":
            self.send(">NEED-OK:Need 'OPENTUN' confirmation MSG:tun")
            self.wait_for("needok OPENTUN")
            self.log("tunnel opened")
        self.connected = True
        self.state("CONNECTED", "SUCCESS,%s,%s,%s" % (TUN_ADDRESS, remote[0], remote[1]))
        threading.Thread(target=self.count_bytes, daemon=True).start()
        while True:
            self.command(self.read_line())


if __name__ == "__main__":
    if len(sys.argv) != 3 or sys.argv[1] != "--config":
        sys.exit("usage: %s --config FILE" % sys.argv[0])
    try:
        Daemon(sys.argv[2]).run()
    except EOFError:
        sys.exit(0)

# Stand-in for the Python side of PySpark (pyspark and py4j's Python client), which the package
# registries this project reaches do not serve. Written from what the engine's PySparkExecutor
# offers: a script it runs connects to the engine's gateway (PYSPARK_GATEWAY_PORT) and talks to
# the execution's context there, in py4j's text protocol.
"""The execution context of a script the engine runs: its id and settings, the passages handed
in (data models, containers, contents) and the passages it hands out."""
import os
import socket


class Gateway(object):
    """A connection to the engine's gateway: calls methods of Java objects by their id."""

    def __init__(self, port):
        self.sock = socket.create_connection(("127.0.0.1", port))
        self.stream = self.sock.makefile("rb")

    def call(self, target, method, *args):
        command = "c\n%s\n%s\n" % (target, method)
        for a in args:
            command += encode(a) + "\n"
        self.sock.sendall((command + "e\n").encode("utf-8"))
        answer = self.stream.readline().decode("utf-8").rstrip("\n")
        if answer.startswith("!"):
            answer = answer[1:]
        if not answer.startswith("y"):
            raise RuntimeError("gateway call %s failed: %s" % (method, unescape(answer[2:])))
        return self.decode(answer[1:])

    def decode(self, value):
        kind, rest = value[:1], value[1:]
        if kind in ("v", "n"):
            return None
        if kind == "s":
            return unescape(rest)
        if kind in ("i", "L"):
            return int(rest)
        if kind == "d":
            return float(rest)
        if kind == "b":
            return rest.lower() == "true"
        return JavaObject(self, rest)

    def close(self):
        self.stream.close()
        self.sock.close()


class JavaObject(object):
    """A Java object of the gateway; obj.method(args) calls it."""

    def __init__(self, gateway, object_id):
        self.gateway = gateway
        self.object_id = object_id

    def __getattr__(self, method):
        return lambda *args: self.gateway.call(self.object_id, method, *args)


def encode(value):
    if value is None:
        return "n"
    if isinstance(value, bool):
        return "b" + ("true" if value else "false")
    if isinstance(value, int):
        return "i%d" % value
    if isinstance(value, float):
        return "d" + repr(value)
    if isinstance(value, JavaObject):
        return "r" + value.object_id
    return "s" + escape(str(value))


def escape(text):
    return text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n")


def unescape(text):
    out, i = [], 0
    while i < len(text):
        c = text[i]
        if c == "\\" and i + 1 < len(text):
            n = text[i + 1]
            out.append({"n": "\n", "r": "\r", "\\": "\\"}.get(n, n))
            i += 2
        else:
            out.append(c)
            i += 1
    return "".join(out)


class Context(object):
    """The execution's context (the gateway's entry point)."""

    def __init__(self, gateway):
        self.gateway = gateway
        self.entry = JavaObject(gateway, "t")

    def execution_id(self):
        return self.entry.getExecutionId()

    def property(self, name):
        return self.entry.getProperty(name)

    def passages(self):
        """The passages handed in, as (name, text, type) with type DATAMODEL, CONTAINER ..."""
        found = self.entry.getInPassages()
        result = []
        for i in range(found.size()):
            p = found.get(i)
            result.append((p.getName(), p.getMsg(), p.getType()))
        return result

    def output(self, name, text, kind):
        """Hands out a passage of the type kind (DATA, DATAMODEL, CONTAINER, CONTENT, OUTPUT, ERROR)."""
        self.entry.addOutput(name, text, kind)

    def close(self):
        self.gateway.close()


def context():
    """The context of the execution that runs this script."""
    return Context(Gateway(int(os.environ["PYSPARK_GATEWAY_PORT"])))
